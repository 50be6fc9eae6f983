package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 2130903144;
    
    public static final int cardCornerRadius = 2130903145;
    
    public static final int cardElevation = 2130903146;
    
    public static final int cardMaxElevation = 2130903147;
    
    public static final int cardPreventCornerOverlap = 2130903148;
    
    public static final int contentPadding = 2130903214;
    
    public static final int contentPaddingBottom = 2130903215;
    
    public static final int contentPaddingLeft = 2130903216;
    
    public static final int contentPaddingRight = 2130903217;
    
    public static final int contentPaddingTop = 2130903218;
    
    public static final int cardUseCompatPadding = 2130903149;
    
    public static final int cardViewStyle = 2130903150;
    
    private attr() {}
  }
  
  public static final class dimen {
    public static final int cardview_default_elevation = 2131099727;
    
    public static final int cardview_default_radius = 2131099728;
    
    public static final int cardview_compat_inset_shadow = 2131099726;
    
    private dimen() {}
  }
  
  public static final class style {
    public static final int Base_CardView = 2131689488;
    
    public static final int CardView_Dark = 2131689673;
    
    public static final int CardView_Light = 2131689674;
    
    public static final int CardView = 2131689672;
    
    private style() {}
  }
  
  public static final class styleable {
    public static final int CardView_cardMaxElevation = 5;
    
    public static final int CardView_contentPaddingTop = 12;
    
    public static final int CardView_android_minHeight = 1;
    
    public static final int CardView_cardUseCompatPadding = 7;
    
    public static final int CardView_android_minWidth = 0;
    
    public static final int CardView_contentPadding = 8;
    
    public static final int CardView_contentPaddingLeft = 10;
    
    public static final int CardView_contentPaddingBottom = 9;
    
    public static final int[] CardView = {16843071, 16843072, 2130903144, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218};
    
    public static final int CardView_cardPreventCornerOverlap = 6;
    
    public static final int CardView_cardElevation = 4;
    
    public static final int CardView_contentPaddingRight = 11;
    
    public static final int CardView_cardBackgroundColor = 2;
    
    public static final int CardView_cardCornerRadius = 3;
    
    private styleable() {}
  }
  
  public static final class color {
    public static final int cardview_shadow_start_color = 2131034158;
    
    public static final int cardview_light_background = 2131034156;
    
    public static final int cardview_dark_background = 2131034155;
    
    public static final int cardview_shadow_end_color = 2131034157;
    
    private color() {}
  }
}
