package com.syrilix.gravitypet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class OverlayPetService extends Service {
    static int getPetCount() {
        return 0;
    }

    static void recallAll(Context context) {
    }

    static void previewPetSizeIfRunning(int diameterDp) {
    }

    static boolean isRunning() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
