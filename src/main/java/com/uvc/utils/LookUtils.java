package com.uvc.utils;

import java.awt.Color;
import java.awt.Toolkit;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * Questions about the current look and feel, and the borders that go with it.
 */
public class LookUtils {

	private static LookAndFeel look(){
		return UIManager.getLookAndFeel();
	}

	/** True when the platform's own look is active. */
	public static boolean isNativeLook(){
		return look() != null && look().isNativeLookAndFeel();
	}

	public static boolean isNativeLookAndFeel(){
		return isNativeLook();
	}

	/** True for the classic Java (Metal) look. */
	public static boolean isClassicLook(){
		return look() instanceof MetalLookAndFeel;
	}

	/** True for a look drawn by Synth (Nimbus and the like). */
	public static boolean isSyntheticLooknFeelActive(){
		return look() instanceof SynthLookAndFeel;
	}

	/** The Synth looks draw flat, gradient panels. */
	public static boolean isFlatLook(){
		return isSyntheticLooknFeelActive();
	}

	/** The classic look is drawn plain, without decorations. */
	public static boolean isPlainLook(){
		return isClassicLook();
	}

	/** True on small screens, where texts are drawn a little smaller. */
	public static boolean isCompactLook(){
		return Toolkit.getDefaultToolkit().getScreenSize().height < 768;
	}

	/** Animations are drawn in every look. */
	public static boolean isAnimationEnabled(){
		return true;
	}

	/**
	 * The border around the panels of a window.
	 */
	public static Border getPanelBorder(){
		Color line = UIManager.getColor("Separator.foreground");
		return BorderFactory.createMatteBorder(1, 0, 0, 0, line != null ? line : Color.gray);
	}

	/**
	 * Sets up a scroll pane: its vertical and horizontal bars shown always or as needed, its own
	 * border removed, its view port opaque or not, the given border (none when null), and the
	 * scroll step in pixels.
	 */
	public static void configureScrollPane(JScrollPane scrollPane, boolean verticalAsNeeded, boolean horizontalAsNeeded, boolean noBorder, boolean opaque, Border border, int unitIncrement){
		scrollPane.setVerticalScrollBarPolicy(verticalAsNeeded ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(horizontalAsNeeded ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		if(noBorder || border != null){
			scrollPane.setBorder(border != null ? border : BorderFactory.createEmptyBorder());
		}
		scrollPane.setOpaque(opaque);
		scrollPane.getViewport().setOpaque(opaque);
		scrollPane.getVerticalScrollBar().setUnitIncrement(unitIncrement);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(unitIncrement);
	}
}
