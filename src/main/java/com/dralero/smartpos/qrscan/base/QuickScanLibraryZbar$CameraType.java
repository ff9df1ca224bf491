/*
 * Camera facing choice with two constants, back-facing and front-facing.
 */
package com.dralero.smartpos.qrscan.base;

public enum QuickScanLibraryZbar$CameraType {
        BackFacing,
        FrontFacing,
    }
