/*
 * Text field that filters a BDRC_ObjectTableModel as the user types: each insert, removal or
 * attribute change in its document calls search, which passes the lowercased text to the model. On
 * a Mac it asks the look and feel for its search-field variant. Elsewhere it paints a search icon
 * inside the left border and sets the text margin past the icon on each paint.
 */
package com.telralia.gui.browser;

import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.util.BDRC_Utility;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BDRC_SearchField extends JTextField
  implements FocusListener
{
  private static final long serialVersionUID = 231826500700307417L;
  private Insets dummyInsets;
  private Icon icon;
  private BDRC_ObjectTableModel tableModel;
  
  public BDRC_SearchField(BDRC_ObjectTableModel m)
  { 
    tableModel = m;
    setFont(BDRC_BrowserUtility.textFont);
    if (BDRC_Utility.isMac())
    {
      // On a Mac, icon stays null, so paintComponent adds nothing.
      putClientProperty("JTextField.variant", "search");
    }
    else
    {
      icon = BDRC_BrowserUtility.getSearchIcon();
      Border border = UIManager.getBorder("TextField.border");
      JTextField dummy = new JTextField();
      // The insets of the platform's text-field border, measured on a throwaway field, set where
      // the icon starts.
      dummyInsets = border.getBorderInsets(dummy);
    }
    DocumentListener listener = new DocumentListener() { 
        public void insertUpdate(DocumentEvent event)
        {
          search();
        }
        
        public void removeUpdate(DocumentEvent event)
        {
          search();
        }
        
        public void changedUpdate(DocumentEvent event)
        {
          search();
        }    };
    getDocument().addDocumentListener(listener);
    addFocusListener(this);
  }
  
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (icon != null) {
      Graphics2D g2d = (Graphics2D)g;
      // Spacing is scaled by the screen's default transform; a scale of 2.0 gives a gap of 4 and a
      // pad of 10.
      double scaleX = g2d.getDeviceConfiguration().getDefaultTransform().getScaleX();      
      int gap = (int)Math.round(2.0 * scaleX);
      int pad = (int)Math.round(5.0 * scaleX);      
      int textX = gap;      
      if (icon != null) {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();        
        int x = dummyInsets.left + pad;
        
        // For example, a left inset of 3, a pad of 5, a 16-pixel icon and a gap of 2 draw the icon
        // at x 8 and start the text at 26.
        textX = x + iconWidth + gap;        
        int y = (getHeight() - iconHeight) / 2;
        icon.paintIcon(this, g, x, y);
      }
      setMargin(new Insets(gap, textX, gap, gap));
    }
  }
  
  public void focusGained(FocusEvent e)
  {
    // Both focus handlers only repaint, so the icon is drawn again after focus moves.
    repaint();
  }
  
  public void focusLost(FocusEvent e)
  {
    repaint();
  }
  
  public void search()
  {
    // Lowercasing here matches the lowercased names that the model compares against.
    tableModel.search(getText().toLowerCase());
  }
}
