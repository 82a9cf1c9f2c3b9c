package com.intel.stc.interfaces;

/**
 * An activity that StcLib.parseStartMethod can tell how it was started.
 */
public interface GenericIStcActivity {
}
