package ch.garsator.jass;

public final class StyleableAttrIds {

  /**
   * Each array pairs a background color attribute with a background resource attribute.
   */
  public static final int[] attrIdsPrimary = new int[] {R.attr.mainBgColor,
      R.attr.mainBgResource};
  public static final int[] attrIdsSecondary = new int[] {R.attr.backgroundColor,
      R.attr.backgroundResource};

}
