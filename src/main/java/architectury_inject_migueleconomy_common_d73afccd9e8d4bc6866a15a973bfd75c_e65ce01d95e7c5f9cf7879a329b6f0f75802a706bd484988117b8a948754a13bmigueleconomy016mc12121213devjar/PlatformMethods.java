/*
 * Reports which platform is the current target; every call returns the fixed string "neoforge".
 */
package architectury_inject_migueleconomy_common_d73afccd9e8d4bc6866a15a973bfd75c_e65ce01d95e7c5f9cf7879a329b6f0f75802a706bd484988117b8a948754a13bmigueleconomy016mc12121213devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
