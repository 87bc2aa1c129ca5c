package recieptservice.com.recieptservice;

import android.graphics.Bitmap;

/** The POS terminal's built-in printer service, with the calls that PosPrinterModule makes. */
interface PrinterInterface {
    void beginWork();
    void endWork();
    String getServiceVersion();
    boolean getScannerStatus();
    void printText(String text);
    void setAlignment(int alignment);
    void setTextBold(boolean bold);
    void setTextSize(float size);
    void nextLine(int lines);
    void printBarCode(String data, int symbology, int height, int width);
    void print128BarCode(String data, int type, int height, int width);
    void printQRCode(String data, int size, int level);
    void printBitmap(in Bitmap bitmap);
    void printTableText(in String[] text, in int[] weight, in int[] align);
}
