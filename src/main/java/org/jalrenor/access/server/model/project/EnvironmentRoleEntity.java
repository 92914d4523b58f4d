package org.jalrenor.access.server.model.project;

import java.util.BitSet;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * The actions a role grants in one environment (id): as a mask of RoleActions bits and, when
 * given, as a BitSet indexed by RoleActions.getBitPosition().
 */
@Value
@Builder(toBuilder = true)
public class EnvironmentRoleEntity {
    String id;
    long mask;
    BitSet bitSetActions;

    /**
     * Set in the mask or in the bit set.
     */
    public boolean isActionSet(RoleActions action) {
        if ((mask & action.getMask()) != 0L) {
            return true;
        }
        return bitSetActions != null && bitSetActions.get((int) action.getBitPosition());
    }

    /**
     * The mask of all the actions; null or empty gives 0.
     */
    public static long fromRoleActionsList(List<RoleActions> actions) {
        long mask = 0L;
        if (actions != null) {
            for (RoleActions action : actions) {
                if (action != null) {
                    mask |= action.getMask();
                }
            }
        }
        return mask;
    }

    /**
     * A BitSet with the bit of each action set; null or empty gives an empty set.
     */
    public static BitSet bitSetFromRoleActionsList(List<RoleActions> actions) {
        BitSet bitSet = new BitSet();
        if (actions != null) {
            for (RoleActions action : actions) {
                if (action != null) {
                    bitSet.set((int) action.getBitPosition());
                }
            }
        }
        return bitSet;
    }
}
