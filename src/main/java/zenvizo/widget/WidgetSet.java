package zenvizo.widget;

import zenvizo.util.ClassVersion;

/**
 * Jeu de widgets syst&#232;me ou mod&#232;les.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class WidgetSet {
}
