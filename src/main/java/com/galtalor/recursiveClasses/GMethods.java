package com.galtalor.recursiveClasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galtalor.R;

public class GMethods {

    public Dialog mDialog;

    public void ToastMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public GMethods() {
        this.mDialog = null;
    }

    public void disableScreenShot(Activity activity) {
        // Screenshots are not blocked.
    }

    public void LogThis(String message) {
        // Logging is disabled.
    }

    public void ToastMessageLong(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

    public void myDialog(Context context, String title, String message) {
        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_info);

        TextView titleText = mDialog.findViewById(R.id.dialog_title);
        TextView messageText = mDialog.findViewById(R.id.dialog_message);
        TextView okButton = mDialog.findViewById(R.id.dialog_button);

        titleText.setText(title);
        messageText.setText(message);

        okButton.setOnClickListener(view -> mDialog.dismiss());
        mDialog.setCancelable(true);
        mDialog.show();
        fade_In(titleText);
        fade_In(messageText);
        fade_In(okButton);
    }

    public void separate(String subject, String delimiter, String[] firstParts, String[] secondParts) {
        int size = 0;
        String sosi = "";
        String f3 = "";
        String f2;
        String f1;

        try {
            while (subject.length() > 0) {
                sosi = subject;
                int az = subject.indexOf(delimiter);
                firstParts[size] = sosi.substring(0, az);
                f2 = sosi.substring(az + 1);
                int ig = f2.indexOf(delimiter);
                if (ig >= 0) {
                    f3 = f2.substring(ig + 1);
                    f1 = f2.substring(0, ig);
                } else {
                    f1 = f2;
                    f3 = "";
                }
                secondParts[size] = f1;
                subject = f3;
                size++;
            }
        } catch (Exception e) {
            LogThis("howLongException \u25ba " + e.getMessage());
        }
    }

    public String FindInArray(String[] names, String[] values, String finname) {
        if (finname.equals(""))
            return "";
        for (int i = 0; i < names.length; i++) {
            try {
                if (names[i].equalsIgnoreCase(finname)) {
                    return values[i];
                }
            } catch (Exception e) {
                LogThis("FindInArrayException \u25ba" + e.getMessage());
            }
        }
        return "";
    }

    public String Amount_Thousands(String s) {
        String say = s;
        String put = "";

        if (!s.contains(",")) {
            if (s.contains(".")) {
                String dot[] = s.split("\\.");
                String[] alfa = dot[0].split("");
                int count = 0;
                int iterate = alfa.length;
                while (iterate > (1)) {
                    if (iterate < alfa.length - 3) {
                        if (count == 2) {
                            put = String.format("%s,%s", alfa[iterate - 1], put);
                            count = 0;
                        } else {
                            put = String.format("%s%s", alfa[iterate - 1], put);
                            count++;
                        }
                    } else {
                        if (count == 3) {
                            put = String.format("%s,%s", alfa[iterate - 1], put);
                            count = 0;
                        } else {
                            put = String.format("%s%s", alfa[iterate - 1], put);
                            count++;
                        }
                    }
                    iterate--;
                }
                return String.format("%s.%s", put, dot[1]);
            }
            String[] alfa = s.split("");
            int count = 0;
            int iterate = alfa.length;
            while (iterate > (1)) {
                if (iterate < alfa.length - 3) {
                    if (count == 2) {
                        put = String.format("%s,%s", alfa[iterate - 1], put);
                        count = 0;
                    } else {
                        put = String.format("%s%s", alfa[iterate - 1], put);
                        count++;
                    }
                } else {
                    if (count == 3) {
                        put = String.format("%s,%s", alfa[iterate - 1], put);
                        count = 0;
                    } else {
                        put = String.format("%s%s", alfa[iterate - 1], put);
                        count++;
                    }
                }
                iterate--;
            }
            return String.format("%s.00", put);
        }
        return say;
    }

    public void animate_Bounce(View view) {
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .playOn(view);
    }

    public void fade_In(View view) {
        YoYo.with(Techniques.FadeIn)
                .duration(1000)
                .playOn(view);
    }
}
