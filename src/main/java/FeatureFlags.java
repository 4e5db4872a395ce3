/**
 * Holds eleven boolean switches and three integer settings as mutable static fields, so every
 * reader in the program sees the same values and any assignment changes them globally.
 */
final class FeatureFlags {

    static boolean firstFlag = true;

    static int retryCount = 2;

    static int counter = 0;

    static boolean secondFlag = true;

    static boolean thirdFlag = true;

    static boolean fourthFlag = false;

    static boolean fifthFlag = true;

    static int limit = 2;

    static boolean sixthFlag = true;

    static boolean seventhFlag = true;

    static boolean eighthFlag = false;

    static boolean ninthFlag = false;

    static boolean tenthFlag = false;

    static boolean eleventhFlag = false;
}
