package kd.tmc.mrm.business.service.scenariosimulation;

import java.util.Date;

/**
 * 情景模拟服务
 */
public class ScenarioSimulationService {

    private static final String TODO = "Interest-rate sensitivity analysis works end to end";

    public ScenarioSimulationService(Date draftDate, long scenarioId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void changeScenario(long scenarioId) {
        throw new UnsupportedOperationException(TODO);
    }
}
