/* Stand-in for the native "iconv" library that ZBar's Android build loads (QrScanFragment calls
   System.loadLibrary("iconv")): the ZBar replacement in stubs/java needs none, so this library is empty. */
void iconv_stand_in(void) {}
