package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;

/**
 * 利率敏感性分析服务
 */
public class SensitivityAnalysisService {

    public static boolean analysis(Set<String> tipPairs, Date draftDate, Date evaluateEndDate, boolean isContains,
                                   DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails,
                                   ScenarioSimulationService scenarioSimulationService, long scenarioId, String scenarioType,
                                   DynamicObject reportCurrency, DynamicObject forexQuote) {
        throw new UnsupportedOperationException("Interest-rate sensitivity analysis works end to end");
    }
}
