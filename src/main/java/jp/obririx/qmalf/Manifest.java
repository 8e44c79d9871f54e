/*
 * Exposes one permission name string as a compile-time constant for other code to use.
 */
package jp.obririx.qmalf;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "jp.obririx.qmalf.permission.C2D_MESSAGE";
    }
}
