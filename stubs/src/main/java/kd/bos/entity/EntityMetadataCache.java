// Stand-in for the host platform's entity metadata cache: entity types read from metadata/<id>.json on the class path.
package kd.bos.entity;

import kd.bos.metadata.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        FormMeta meta = FormMeta.get(entityId);
        if (meta == null) {
            throw new IllegalStateException("No metadata for entity " + entityId);
        }
        return meta.getEntityType();
    }
}
