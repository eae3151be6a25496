package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.content.DialogInterface;

public class DrawingUtils {

    /**
     * The listener is optional; passing null leaves the dismiss listener unset.
     */
    public static void showTooltip(Context context, String title, String msg, DialogInterface.OnDismissListener listener) {

        TooltipDialog tooltipDialog = new TooltipDialog(context);
        tooltipDialog.setTitle(title);
        tooltipDialog.setMessage(msg);

        if (null != listener)
            tooltipDialog.setOnDismissListener(listener);

        tooltipDialog.show();
    }

    /**
     * Maps a type code to a preset Wire. Codes 0, 6 and 7 also set height and anchor.z,
     * and only code 6 sets a bend and doorStone 1. Any other code returns a Wire with only type
     * set.
     */
    public static Wire createRoomConfig(int type) {

        Wire d = new Wire();

        d.type = type;

        if ( type == 1 ) {

            d.length = 900.0;

        } else if ( type == 0 ) {

            d.length = 1000.0;
            d.height = 1200.0;
            d.anchor.z = 800.0;

        } else if ( type == 2 ) {

            d.length = 1200.0;

        } else if ( type == 3 ) {

            d.length = 1600.0;

        } else if ( type == 4 ) {

            d.length = 1600.0;

        } else if ( type == 5 ) {

            d.length = 2400.0;

        } else if ( type == 7 ) {

            d.length = 1000.0;
            d.height = 2100.0;
            d.anchor.z = 0.0;

        } else if ( type == 6 ) {

            d.length = 2000.0;
            d.height = 1800.0;
            d.anchor.z = 400.0;
            d.bendAngle = Math.PI/2.0;
            d.bendRadius = 600.0;
            d.doorStone = 1;

        }

        return d;
    }
}
