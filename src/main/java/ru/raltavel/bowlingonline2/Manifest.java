package ru.raltavel.bowlingonline2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is this package name followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="ru.raltavel.bowlingonline2.permission.C2D_MESSAGE";
    }
}
