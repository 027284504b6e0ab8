package me.dm7.barcodescanner.zxing;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int shouldScaleToFill = 0x7f0301a7;
  }

  public static final class color {
    private color() {}

    public static final int viewfinder_border = 0x7f05009e;
    public static final int viewfinder_laser = 0x7f05009f;
    public static final int viewfinder_mask = 0x7f0500a0;
  }

  public static final class integer {
    private integer() {}

    public static final int viewfinder_border_length = 0x7f090011;
    public static final int viewfinder_border_width = 0x7f090012;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] BarcodeScannerView = { 0x7f0301a7 };
    public static final int BarcodeScannerView_shouldScaleToFill = 0;
  }
}
