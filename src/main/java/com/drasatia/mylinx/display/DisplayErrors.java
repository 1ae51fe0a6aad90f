package com.drasatia.mylinx.display;

import android.content.Context;
import android.text.TextUtils;

import com.drasatia.mylinx.R;

/**
 * Display helper methods for MyLINX node error states.
 */
public class DisplayErrors {

    public static String asSingleLine(int code, int subcode, Context context) {
        String name = nameFromCodes(code, subcode, context);
        String remedy = remedyFromCodes(code, subcode, context);

        // Unknown only when both the name and the remedy are missing. If just one is found, the
        // other is shown as empty text.
        boolean unknownError = TextUtils.isEmpty(name) && TextUtils.isEmpty(remedy);
        String singleLine = context.getString(R.string.common_error_single_line);
        // The single-line resource is expected to take two string arguments: name, then remedy.
        return (unknownError)
                ? context.getString(R.string.common_error_unknown)
                : String.format(singleLine, name, remedy);
    }

    public static String nameFromCodes(int code, int subcode, Context context) {
        return resourceValue("error_code_%d_%d_name", code, subcode, context);
    }

    public static String remedyFromCodes(int code, int subcode, Context context) {
        return resourceValue("error_code_%d_%d_remedy", code, subcode, context);
    }

    /**
     * Returns the string value of a @string XML item given the code and subcode
     * of an error. Looks for an XML tag with the value named in format. e.g.
     * error_code_1_2_name, which has format error_code_%d_%d_name
     *
     * @param format the string format.
     * @param code first numeric value in the string.
     * @param subcode second numeric value in the string
     * @param context context for getting application resources.
     * @return string value, otherwise an empty string if not found.
     */
    private static final String stringResource = "string";
    public static String resourceValue(String format, int code, int subcode, Context context) {

        String packageName = context.getPackageName();
        // For example, format "error_code_%d_%d_name" with code 1 and subcode 2 gives
        // "error_code_1_2_name".
        String formatted = String.format(format, code, subcode);

        // The result is formatted a second time. With no placeholders left, it normally comes back
        // unchanged.
        String resourceName = String.format(formatted, code, subcode);
        int id = context.getResources().getIdentifier(resourceName, stringResource, packageName);
        // getIdentifier returns 0 when no such string exists, so an empty string is returned
        // instead of throwing.
        return (id != 0) ? context.getString(id) : "";
    }
}
