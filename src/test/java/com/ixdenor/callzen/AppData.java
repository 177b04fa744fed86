package com.ixdenor.callzen;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.database.StringDB;
import com.ixdenor.callzen.manager.ServerManager;

/** A new install filled from the stand-in server: server pool, language pack and portal list. */
public final class AppData {
    private AppData() {
    }

    public static void load() {
        TestSupport.resetApp();
        final String[] got = new String[3];
        ServerManager.UpdatePool(r -> got[0] = r);
        TestSupport.waitFor(() -> got[0] != null);
        StringDB.getInstance(CallZen.context).Sync(r -> got[1] = r);
        TestSupport.waitFor(() -> got[1] != null);
        PortalDB.getInstance().UPDATEALL(r -> got[2] = r);
        TestSupport.waitFor(() -> got[2] != null);
    }
}
