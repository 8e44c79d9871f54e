package jp.obririx.qmalf.resources;

public final class Manifest
{
    public final static class permission
    {
        /**
         * Duplicates jp.obririx.qmalf.Manifest's value; editing only one makes them disagree.
         */
        public static final String C2D_MESSAGE = "jp.obririx.qmalf.permission.C2D_MESSAGE";
    }
}
