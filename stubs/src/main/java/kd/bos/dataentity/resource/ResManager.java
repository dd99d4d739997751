// Stand-in for the platform's resource manager: returns the given text with {0}, {1}... filled in (stubs/, not the real platform).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Ignores resId and project, so no translated text is looked up.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
