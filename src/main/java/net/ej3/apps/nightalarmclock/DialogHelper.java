/*
 * Shows dialogs on the UI thread and builds a fixed set of message dialogs picked by a numeric
 * type. showSafely shows the dialog at once when called on the main looper; otherwise it posts the
 * show to a Handler on the main looper. showMessageDialog maps types 0 to 4 to AlertDialog
 * builders. Types 0 to 3 go through showSafely. Type 4 is shown directly, and its buttons write
 * AppData.rateItState and save it. Any other type builds nothing and returns silently.
 */
package net.ej3.apps.nightalarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;

public class DialogHelper
{

    // Shows the specified dialog on the main thread
    public static void showSafely(final Dialog dialog)
    {
        // Comparing the calling thread's looper with the main looper tells whether we are already
        // on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // On the main thread a null dialog is simply ignored.
            if (dialog != null)
            {
                dialog.show();
            }
        }
        else
        {
            // The runnable runs later on the UI thread, so from a background thread the dialog
            // appears after this method has returned.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    dialog.show();
                }
            });
        }
    }

    // Show a (common) message dialog
    public static void showMessageDialog(final Context context, final int type)
    {
        // Stays null for any type outside 0 to 4, so the check at the end skips showing.
        AlertDialog.Builder builder = null;
        switch (type)
        {
            case 0:
                // Types 0 to 2 differ only in title and message. setCancelable(false) stops back
                // presses and outside taps from closing them, so only the OK button, whose null
                // listener just dismisses, closes them.
                builder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.icon_exclamation)
                        .setTitle(R.string.buy_network_error)
                        .setMessage(R.string.buy_network_error_info)
                        .setPositiveButton(R.string.ok, null);
                break;
            case 1:
                builder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.icon_exclamation)
                        .setTitle(R.string.buy_cant_connect)
                        .setMessage(R.string.buy_cant_connect_info)
                        .setPositiveButton(R.string.ok, null);
                break;
            case 2:
                builder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.icon_exclamation)
                        .setTitle(R.string.buy_cant_purchase)
                        .setMessage(R.string.buy_cant_purchase_info)
                        .setPositiveButton(R.string.ok, null);
                break;
            case 3:
                // Both listeners have empty bodies, so either button only closes the dialog.
                builder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.dialog_analytics_title)
                        .setMessage(R.string.dialog_analytics_info)
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                break;
            case 4:
                builder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.icon_exclamation)
                        .setTitle(R.string.dialog_rate_it_title)
                        .setMessage(R.string.dialog_rate_it_summary)
                        .setPositiveButton(R.string.dialog_rate_it_rate, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Rate stores 1, Later stores 0 and No stores -1; each choice is
                                // saved at once through AppData.save.
                                AppData.rateItState = 1;
                                AppData.save();

                                // The store path is built from the query prefix and this app's
                                // package id.
                                Tools.openMarketWithParts(context, "details?id=", "net.ej3.nightalarmclock");
                            }
                        })
                        .setNeutralButton(R.string.dialog_rate_it_later, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AppData.rateItState = 0;
                                AppData.save();
                            }
                        })
                        .setNegativeButton(R.string.dialog_rate_it_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AppData.rateItState = -1;
                                AppData.save();
                            }
                        });
                // Shown on the calling thread, not through showSafely, so this type must be
                // requested from the main thread; the return keeps the common show below from
                // showing it a second time.
                builder.create().show();
                return;
        }
        if (builder != null)
        {
            DialogHelper.showSafely(builder.create());
        }
    }

}
