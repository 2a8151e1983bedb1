/*
 * Shared Swing helpers for the browser UI: fixed fonts and colours, icons loaded once from
 * "images/" on the classpath, and three-state button icons drawn at 45% size. It also covers Box
 * and size layout helpers and a button factory switched by useGenericButtons. Other helpers build
 * a centred logo row and an avatar row whose labels open a web page when clicked. Avatar images
 * are clipped to a circle and cached per URL in a static map. File-dialog filters always accept
 * folders, so users can still navigate. All caches are static fields that are filled lazily
 * without synchronization.
 */
package com.telralia.gui;

import com.telralia.BDRC_API;
import com.telralia.gui.browser.BDRC_FileFoldersTableModel;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_User;
import com.telralia.util.BDRC_Utility;
import com.telralia.util.RoundedBorder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class BDRC_BrowserUtility {
	
	/**
	 * Read only while the three font constants below are initialized, so changing it later does
	 * not resize them.
	 */
	public static int fontSize = 16;
	public static final Font labelFont = new Font("SansSerif", Font.BOLD, fontSize);
	public static final Font textFont = new Font("SansSerif", Font.PLAIN, fontSize);
	public static final Font italicTextFont = new Font("SansSerif", Font.ITALIC, fontSize);
	public static final Font SansSerif14 = new Font("SansSerif", Font.PLAIN, 14);
	public static final Font SansSerif12 = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font SansSerifBold10 = new Font("SansSerif", Font.BOLD, 10);
	
    public final static Color dimmedHighlightPSWColor = Color.lightGray;
    /**
     * Falls back to black if the string fails to parse.
     */
    public final static Color highlightPSWColor = colorFromString("004593", Color.black);
    public final static Color highlightForegroundColor = Color.white;

    private static Icon ComboDownIcon = null;
    
    /**
     * The icon getters cache only on success; if the image is missing, the field stays null, the
     * lookup repeats on each call, and null is returned.
     */
    public static Icon getComboDownIcon() {
    	if (ComboDownIcon == null) {
    		URL url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/comboDown.png");
    		if (url != null) ComboDownIcon = new ImageIcon(url);
    	}
    	return ComboDownIcon;
    }
	
    private static Icon BDRCIcon = null;
    
    private static Icon BDResearchCloudIcon = null;
    public static Icon getBDResearchCloudIcon() {
    	URL url;
        if (BDResearchCloudIcon == null) {
            url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/researchCloud.png");
            if (url != null) BDResearchCloudIcon = new ImageIcon(url);
        }
        return BDResearchCloudIcon;
    }
    
    public static Icon getBDRCIcon() {
    	URL url;
    	if (BDRCIcon == null) {
    		url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/bdrc.png");
    		if (url != null) BDRCIcon = new ImageIcon(url);
    	}
    	return BDRCIcon;
    }

    private static Icon SearchIcon = null;
    
    public static Icon getSearchIcon() {
    	URL url;
    	if (SearchIcon == null) {
    		url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/search.png");
    		if (url != null) SearchIcon = new ImageIcon(url);
    	}
    	return SearchIcon;
    }
    
    private static JLabel FileIconLabel = null;
    
    /**
     * Returns the same JLabel on every call, and a Swing component can have only one parent at a
     * time.
     */
    public static JLabel getFileIcon() {
        URL url;
        if (FileIconLabel == null) {
    		FileIconLabel = new JLabel();
            url = BDRC_FileFoldersTableModel.class.getClassLoader().getResource("images/file.png");
            if (url != null) {
                Icon icon = new ImageIcon(url);
                FileIconLabel.setIcon(icon);
            }
        }
        return FileIconLabel;
    }
    
    private static JLabel FolderIconLabel = null;
    
    public static JLabel getFolderIcon() {
        URL url;
        if (FolderIconLabel == null) {
    		FolderIconLabel = new JLabel();
            url = BDRC_FileFoldersTableModel.class.getClassLoader().getResource("images/folder.png");
            if (url != null) {
                Icon icon = new ImageIcon(url);
                FolderIconLabel.setIcon(icon);
            }
        }
        return FolderIconLabel;
    }

	/**
	 * Slots 0, 1 and 2 hold the Active, Clicked and Inactive images, in that order, and stay null
	 * where an image is missing. At 0.45, a 100×40 image becomes 45×18.
	 */
	public static Icon[] getIcons(String name) {

		Icon[] result = new Icon[3];

		URL url;
		double scale = .45;
		
		url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/" + name + "Active.png");
		if (url != null) result[0] = urlToIconScaled(url, scale);

		url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/" + name + "Clicked.png");
		if (url != null) result[1] = urlToIconScaled(url, scale);

		url = BDRC_BrowserUtility.class.getClassLoader().getResource("images/" + name + "Inactive.png");
		if (url != null) result[2] = urlToIconScaled(url, scale);

		return result;

	}

	/**
	 * Accepts an optional "#" or "0x" prefix, then reads at most eight hex digits. Exactly eight
	 * makes the first two the alpha; six gives an opaque colour. For example, "#FF8800" becomes
	 * "FF8800", which is opaque. An empty string throws on charAt(0), and that exception, like any
	 * bad digit, returns the default.
	 */
	public static Color colorFromString(String colorString, Color deflt) {
		if (colorString == null)
			return deflt;
		try {
			int offset = 0;
			String cstr = colorString.trim();
			if (cstr.charAt(0) == '#')
				offset = 1;
			else if (cstr.startsWith("0x"))
				offset = 2;
			cstr = cstr.substring(offset, Math.min(offset + 8, cstr.length()));
			return new Color(Integer.parseInt(cstr, 16), cstr.length() == 8);
		} catch (Exception e) {
			return deflt;
		}
	}

	/**
	 * Null entries are skipped in both box builders, so callers can pass optional components
	 * directly.
	 */
	public static Box makeHBox(Component... components) {
		Box box = Box.createHorizontalBox();
		for (Component c : components) 
			if (c != null)
				box.add(c);
		return box;
	}

	public static Box makeVBox(Component... components) {
		Box box = Box.createVerticalBox();
		for (Component c : components) 
			if (c != null)
				box.add(c);
		return box;
	}

	public static void setPreferredWidth(int width, Component... components) {
		for (Component c : components)
			c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
	}

	public static void setPreferredHeight(int height, Component... components) {
		for (Component c : components)
			c.setPreferredSize(new Dimension(c.getPreferredSize().width, height));
	}

	/**
	 * Pins the preferred, minimum and maximum heights while keeping each width, so a BoxLayout
	 * cannot stretch the component vertically.
	 */
	public static void setHeight(int height, Component... components) {
		for (Component c : components)
			setHeight(c, height);
	}

	public static void setHeight(Component c, int height) {
		c.setPreferredSize(new Dimension(c.getPreferredSize().width, height));
		c.setMaximumSize(new Dimension(c.getMaximumSize().width, height));
		c.setMinimumSize(new Dimension(c.getMinimumSize().width, height));
	}

	public static void setSizes(Component component, Dimension dim) {
		// Null is ignored; setting all four sizes to the same dimension fixes the component at
		// that size in any layout.
		if (component == null) return;
		component.setSize(dim);
		component.setMaximumSize(dim);
		component.setMinimumSize(dim);
		component.setPreferredSize(dim);
	}

	public static boolean useGenericButtons = true;
	public static JButton createButton(String buttonText, Dimension dimension) {
		if (useGenericButtons)
			return new BDRC_Button(buttonText, dimension);
		JButton createdButton = new JButton(buttonText);
		createdButton.setBorder(new RoundedBorder(20));
		createdButton.setOpaque(false);
		createdButton.setContentAreaFilled(false);
		setSizes(createdButton, dimension);
		return createdButton;
	}

	public static JButton createButtonExtra(String buttonText) {
		if (useGenericButtons)
			return new BDRC_Button(buttonText);
		// The text doubles as the image-set name, and the turned-off painting leaves only the
		// icons visible.
		JButton createdButton = new BDRC_BrowserButton(buttonText);
		createdButton.setOpaque(false);
		createdButton.setBorderPainted(false);
		createdButton.setFocusPainted(false);
		createdButton.setContentAreaFilled(false);
		return createdButton;
	}

	public static Image iconToImage(Icon icon) {
		if (icon == null)
			return null;
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// Returns null for a null icon or one with no area, such as an image that failed to load
		// and so reports a size of -1.
		if (w < 1 || h < 1)
			return null;
		BufferedImage image = null;
		// Without a display there is no screen configuration to query, so a plain premultiplied
		// ARGB buffer is used instead.
		if (GraphicsEnvironment.isHeadless()) 
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		else { 
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			image = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		}
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	public static Icon urlToIconScaled(URL url, double scale) {
		Icon icon = new ImageIcon(url);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// The compound assignment truncates toward zero, so 101 × 0.45 = 45.45 becomes 45.
		w *= scale;
		h *= scale;
		if (icon == null || w < 1 || h < 1)
			return null;
		BufferedImage image = null;
		if (GraphicsEnvironment.isHeadless()) 
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		else { 
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			image = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		}
		Graphics2D g = image.createGraphics();
		AffineTransform xfrm = g.getTransform();
		// Scaling the graphics rather than the buffer lets paintIcon draw at full size and still
		// fit the smaller image.
		xfrm.scale(scale, scale);
		g.setTransform(xfrm);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}

	public static JComponent makeBDRCIconButtonRow(String bdrcURI) {

		// The icon is converted to an Image and wrapped again, so the label holds its own image
		// copy.
		Icon bdResearchCloudImageIcon = new ImageIcon(iconToImage(getBDResearchCloudIcon()));
		JLabel bdrcIconLabel = new JLabel();
	    bdrcIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		bdrcIconLabel.setIcon(bdResearchCloudImageIcon);
		bdrcIconLabel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				try {
					// Opens the given address in the system browser; failures are only printed.
					Desktop.getDesktop().browse(new URI(bdrcURI));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			public void mousePressed(MouseEvent e) {
				bdrcIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				bdrcIconLabel.setOpaque(true);
			}
			public void mouseReleased(MouseEvent e) {
				bdrcIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				bdrcIconLabel.setOpaque(false);
			}
			public void mouseEntered(MouseEvent e) {
				bdrcIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// The tooltip is rebuilt on every hover, and it adds the library version only in
				// debug mode.
				String tip = BDRC_API.getDefaultBDRC_Web_URL();
				if (BDRC_API.debug) tip += " (library version " + BDRC_API.getVersion() + ")";
				bdrcIconLabel.setToolTipText(tip);
			}
			public void mouseExited(MouseEvent e) {
				bdrcIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// Glue on both sides centres the logo horizontally.
		return makeHBox(Box.createHorizontalGlue(), bdrcIconLabel, Box.createHorizontalGlue());

	}

	public static JComponent makeBDRCAvatarButtonRow(BDRC_User user) {

		// A null user gets "Unknown" text in both rows instead of an avatar and an email.
		JLabel avatar = user == null ? new JLabel("Unknown") : makeAvatar(user.getUserProfileImageUrl());
		JLabel userLabel = user == null ? new JLabel("Unknown") : new JLabel(user.getEmail());
		
		userLabel.setFont(italicTextFont);
		userLabel.setForeground(Color.GRAY);
		userLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		avatar.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		return makeVBox(avatar, userLabel);

	}
	
	/**
	 * Keyed by image URL with no size limit. Failed loads are not stored, so they are retried on
	 * the next call.
	 */
	private static Map<String, Icon> iconCache = new HashMap<>();
	
	public static Icon makeAvatarIcon(String imageUrl) {
		Icon existingIcon = iconCache.get(imageUrl);
		if (existingIcon != null)
			return existingIcon;
		BufferedImage image = null;
		try {
			// ImageIO.read returns null when no reader fits; the calls that follow then throw, and
			// the catch returns null.
			image = ImageIO.read(new URL(imageUrl));
			
			// scaled evenly so that the shorter side is at most 50, and centred in the circle
			int diameter = Math.min(Math.min(image.getWidth(), image.getHeight()), 50);
			double scale = (double) diameter / Math.min(image.getWidth(), image.getHeight());
			int width =  (int) (image.getWidth() * scale);
		    int height = (int) (image.getHeight() * scale);
		    
		    // circular mask used to clip the avatar image
		    BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g2d = mask.createGraphics();
		    g2d.fillOval(0, 0, diameter - 1, diameter - 1);
		    g2d.dispose();
		    
		    BufferedImage masked = new BufferedImage(diameter, diameter, BufferedImage.TYPE_INT_ARGB);
		    g2d = masked.createGraphics();
		    // For the 200×100 example, x = (50 − 100) / 2 = −25 and y = 0, which trims 25 pixels
		    // from each side.
		    int x = (diameter - width) / 2;
		    int y = (diameter - height) / 2;
		    AffineTransform saveXfrm = g2d.getTransform();
		    AffineTransform newXfrm = new AffineTransform(saveXfrm);
		    double scaleX = (double)(width)/(image.getWidth());
		    double scaleY = (double)(height)/(image.getHeight());
		    newXfrm.setToScale(scaleX, scaleY);
		    g2d.setTransform(newXfrm);
		    // The offset is divided by the scale because the transform multiplies it: −25 / 0.5 =
		    // −50 in source pixels lands at −25 on screen.
		    g2d.drawImage(image, (int) (x / scaleX), (int) (y / scaleY), null);
		    g2d.setTransform(saveXfrm);
		    
		    // DST_IN keeps the drawn pixels only where the mask oval is opaque, so the square
		    // becomes a circle.
		    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
		    g2d.drawImage(mask, 0, 0, null);
		    g2d.dispose();
		    Icon avatarIcon = new ImageIcon(masked);
		    iconCache.put(imageUrl, avatarIcon);
		    return avatarIcon;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static JLabel makeAvatar(String imageUrl) {
		
		JLabel avatar = new JLabel();
		
		// A null or empty URL returns a blank label with no click handler.
		if (imageUrl == null || imageUrl.isEmpty())
			return avatar;
		
		try {
			Icon avatarIcon = makeAvatarIcon(imageUrl);
			// If makeAvatarIcon returns null, this label simply shows no icon.
			avatar = new JLabel(avatarIcon);
		} catch (Exception e2) {}

		avatar.setHorizontalAlignment(JLabel.CENTER);
		// The copy is needed because avatar is reassigned above, and an anonymous class may only
		// capture effectively final variables.
		final JLabel finalAvatar = avatar;
		
		avatar.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("https://portal.example"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			public void mousePressed(MouseEvent e) {
				finalAvatar.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				finalAvatar.setOpaque(true);
			}
			public void mouseReleased(MouseEvent e) {
				finalAvatar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalAvatar.setOpaque(false);
			}
			public void mouseEntered(MouseEvent e) {
				finalAvatar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				finalAvatar.setToolTipText("Example Portal");
			}
			public void mouseExited(MouseEvent e) {
				finalAvatar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		
		avatar.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		return avatar;
		
	}
	
	
	/**
	 * Climbs the parent chain and returns null if the component is not yet inside a JFrame.
	 */
	public static JFrame findFrame(JComponent comp) {
		Container parent = comp.getParent();
		while (parent != null) {
			if (parent instanceof JFrame)
				return (JFrame)parent;
			parent = parent.getParent();
		}
		return null;
	}
	
	public static BDRC_ObjectFilter getAddFCSFileFilter() {
		return new BDRC_ObjectFilter() {
			public boolean accept(AbstractBDRC_Object obj) {
				return obj.isFolder() || BDRC_Utility.isFcsFile(obj.getName());
			}
		};
	}
	public static BDRC_ObjectFilter getAddXMLFileFilter() {
		return new BDRC_ObjectFilter() {
			public boolean accept(AbstractBDRC_Object obj) {
				return obj.isFolder() || BDRC_Utility.isXMLFile(obj.getName());
			}
		};
	}
	public static BDRC_ObjectFilter getOpenAnalysisFileFilter() {
		return new BDRC_ObjectFilter() {
			public boolean accept(AbstractBDRC_Object obj) {
				// Plain files must also pass isFile, unlike the FCS and XML filters, which test
				// only the name.
				return obj.isFolder() || obj.isFile() && BDRC_Utility.isFlowJoAnalysisFile(obj.getName());
			}
		};
	}
	public static BDRC_ObjectFilter getSaveFileFilter() {
		return new BDRC_ObjectFilter() {
			public boolean accept(AbstractBDRC_Object obj) {
				// Only folders are listed, so the save dialog navigates folders and never offers
				// existing files.
				return obj.isFolder();
			}
		};
	}

}
