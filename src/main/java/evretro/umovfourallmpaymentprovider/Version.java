/*
 * Version label that setVersion shows on the main screen after a fixed prefix.
 */
package evretro.umovfourallmpaymentprovider;

public class Version {

    public static final String VERSION = "01.01";

}
