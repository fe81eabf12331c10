/*
 * Groups small UI and string helpers used across the app: a centred and a bottom toast, an info
 * dialog whose views fade in through fade_In, a splitter that fills two caller-supplied arrays
 * from a delimited string, a case-insensitive lookup across two parallel arrays, and a formatter
 * that inserts thousands commas. The only state is mDialog, which myDialog overwrites on each
 * call; every other helper depends only on its arguments. In separate and FindInArray, exceptions
 * are caught and passed to LogThis rather than thrown to the caller.
 */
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

    /**
     * Holds the dialog built by the most recent myDialog call and stays null until the first call;
     * the OK button's listener reads this field when it is clicked.
     */
    public Dialog mDialog;

    public void ToastMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Overrides the default toast position so the short message appears in the centre of the
        // screen.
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
        // Anchors the long toast to the bottom edge, raised by a 100-pixel y offset.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

    /**
     * Builds a new borderless dialog from R.layout.dialog_info on every call, fills in its title
     * and message, and shows it. The dialog is cancelable, so the back key closes it as well as
     * its own button.
     */
    public void myDialog(Context context, String title, String message) {
        mDialog = new Dialog(context);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // requestWindowFeature has to run before setContentView, because Android throws if a
        // window feature is requested after content was set.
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
        // Each of the three views fades in over 1000 ms through fade_In, starting once the dialog
        // is showing.
        fade_In(titleText);
        fade_In(messageText);
        fade_In(okButton);
    }

    /**
     * Splits subject into pairs: the text before a delimiter goes into firstParts, and the text up
     * to the next delimiter or the end goes into secondParts at the same index. For subject
     * a:1:b:2 with a colon as delimiter, firstParts gets a and b, and secondParts gets 1 and 2.
     * Both arrays are filled in place, must be long enough for every pair, and nothing reports how
     * many pairs were written.
     */
    public void separate(String subject, String delimiter, String[] firstParts, String[] secondParts) {
        int size = 0;
        String current = "";
        String remainder = "";
        String rest;
        String secondPart;

        try {
            while (subject.length() > 0) {
                current = subject;
                int firstEnd = subject.indexOf(delimiter);
                // When no delimiter remains, firstEnd is -1 and substring throws, so parsing stops
                // there and the entries already written stay filled.
                firstParts[size] = current.substring(0, firstEnd);
                // Steps one character past the match, so the delimiter is expected to be a single
                // character.
                rest = current.substring(firstEnd + 1);
                int secondEnd = rest.indexOf(delimiter);
                if (secondEnd >= 0) {
                    remainder = rest.substring(secondEnd + 1);
                    secondPart = rest.substring(0, secondEnd);
                } else {
                    secondPart = rest;
                    remainder = "";
                }
                secondParts[size] = secondPart;
                subject = remainder;
                size++;
            }
        } catch (Exception e) {
            // Any failure, including an index past either array's length, ends the split quietly
            // and keeps the entries written so far.
            LogThis("howLongException \u25ba " + e.getMessage());
        }
    }

    /**
     * Returns the element of values at the first index where names matches name, ignoring case. It
     * returns an empty string when name is empty or nothing matches. Example: names {USD, KES},
     * values {1, 2} and name kes return 2.
     */
    public String FindInArray(String[] names, String[] values, String name) {
        if (name.equals(""))
            return "";
        for (int i = 0; i < names.length; i++) {
            // The try sits inside the loop, so a null entry in names or a values array shorter
            // than names skips that index instead of ending the search.
            try {
                if (names[i].equalsIgnoreCase(name)) {
                    return values[i];
                }
            } catch (Exception e) {
                LogThis("FindInArrayException \u25ba" + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Inserts thousands separators into an amount that has no comma yet and always returns a
     * decimal part: the original fraction when a dot is present, otherwise .00. An amount that
     * already contains a comma is returned unchanged.
     */
    public String Amount_Thousands(String amount) {
        String grouped = "";

        if (!amount.contains(",")) {
            if (amount.contains(".")) {
                // Only the integer part is grouped; parts[1] is appended unchanged after the loop.
                String parts[] = amount.split("\\.");
                String[] digits = parts[0].split("");
                int count = 0;
                int iterate = digits.length;
                // Walks the digit array from its last element down to index 1, building grouped
                // from right to left; element 0 is never read.
                while (iterate > (1)) {
                    // The first four positions from the right use the count == 3 test, which
                    // places a comma before the fourth digit; after that, count == 2 places one
                    // before every third digit. For an eight-element array whose indices 1 to 7
                    // hold 1 to 7, the result is 1,234,567.
                    if (iterate < digits.length - 3) {
                        if (count == 2) {
                            grouped = String.format("%s,%s", digits[iterate - 1], grouped);
                            count = 0;
                        } else {
                            grouped = String.format("%s%s", digits[iterate - 1], grouped);
                            count++;
                        }
                    } else {
                        if (count == 3) {
                            grouped = String.format("%s,%s", digits[iterate - 1], grouped);
                            count = 0;
                        } else {
                            grouped = String.format("%s%s", digits[iterate - 1], grouped);
                            count++;
                        }
                    }
                    iterate--;
                }
                return String.format("%s.%s", grouped, parts[1]);
            }
            // Same grouping loop, for an amount with no fraction.
            String[] digits = amount.split("");
            int count = 0;
            int iterate = digits.length;
            while (iterate > (1)) {
                if (iterate < digits.length - 3) {
                    if (count == 2) {
                        grouped = String.format("%s,%s", digits[iterate - 1], grouped);
                        count = 0;
                    } else {
                        grouped = String.format("%s%s", digits[iterate - 1], grouped);
                        count++;
                    }
                } else {
                    if (count == 3) {
                        grouped = String.format("%s,%s", digits[iterate - 1], grouped);
                        count = 0;
                    } else {
                        grouped = String.format("%s%s", digits[iterate - 1], grouped);
                        count++;
                    }
                }
                iterate--;
            }
            return String.format("%s.00", grouped);
        }
        return amount;
    }

    public void animate_Bounce(View view) {
        YoYo.with(Techniques.Bounce)
                .duration(1000)
                .playOn(view);
    }

    /**
     * Used by myDialog and by RequestHandler to fade views in over 1000 ms.
     */
    public void fade_In(View view) {
        YoYo.with(Techniques.FadeIn)
                .duration(1000)
                .playOn(view);
    }
}
