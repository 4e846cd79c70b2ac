package app.constants;

import java.util.ArrayList;
import java.util.List;

import app.user.AppUserSettings;

/**
 * The home grid's tile types: 0 to 17, in default order over the 19 slots (-1 = empty slot).
 */
public class ServiceIdFilter {

    private static final int[] KNOWN_SERVICE_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, -1};

    public static int[] getKnownServiceIds() {
        return KNOWN_SERVICE_IDS;
    }

    private static boolean isKnown(int id) {
        return id >= 0 && id < KNOWN_SERVICE_IDS.length - 1;
    }

    /**
     * Empties the grid slots and drops the removed tiles whose types this version doesn't know.
     */
    public void cleanupServiceIds() {
        AppUserSettings settings = AppUserSettings.getInstance();
        int[] grid = settings.getGridLaying();
        for (int i = 0; i < grid.length; i++) {
            if (!isKnown(grid[i])) grid[i] = -1;
        }
        settings.setGridLaying(grid);

        List<Integer> deleted = new ArrayList<>();
        for (int id : settings.getDeletedGridLaying()) {
            if (isKnown(id)) deleted.add(id);
        }
        settings.setDeletedGridLaying(deleted);
    }
}
