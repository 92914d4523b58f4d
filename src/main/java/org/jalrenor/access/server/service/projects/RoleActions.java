package org.jalrenor.access.server.service.projects;

/**
 * The actions a role can grant. Each has its own bit: getBitPosition() indexes a BitSet, and
 * getMask() is 1L shifted by that position, so masks can be OR-ed together.
 */
public enum RoleActions {
    READ_MODEL_ML(0),
    CREATE_MODEL_ML(1),
    DELETE_MODEL_ML(2),
    BUILD_MODEL_ML(3),
    DEPLOY_MODEL_ML(4),
    INVOKE_MODEL_ML(5),
    QUERY_MODEL_ML(6),
    LOG_DATA_MODEL_ML(7),
    READ_FEATURESET_ML(8),
    CREATE_FEATURESET_ML(9),
    DELETE_FEATURESET_ML(10),
    QUERY_OFFLINE_FEATURESET_ML(11),
    QUERY_ONLINE_FEATURESET_ML(12),
    EXECUTE_MANUAL_FEATURESET_ML(13),
    READ_DATASOURCE_ML(14),
    CREATE_DATASOURCE_ML(15),
    DELETE_DATASOURCE_ML(16),
    QUERY_DATASOURCE_ML(17),
    READ_SECRET_ML(18),
    CREATE_SECRET_ML(19),
    DELETE_SECRET_ML(20),
    MANAGE_RUNTIME_ENV_ML(21),
    ALLOW_MODEL_ML(22);

    private final long bitPosition;

    RoleActions(long bitPosition) {
        this.bitPosition = bitPosition;
    }

    public long getBitPosition() {
        return bitPosition;
    }

    public long getMask() {
        return 1L << bitPosition;
    }
}
