package cz.tordara.signer.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Tento layout umoznuje z(ne)vytvaret horizontalni a vertikalni skupiny tlacitek. Jednotlive elementy lze zarovnat bud
 * doleva nebo doprava a pod/nad sebe. Mezi jednotlivymi elementy lze nastavit velikost meziery.
 * Povetsinou by tento layout by mel byt pouzity pro rozmisteni tlacitek a jinych ovladacich prvku.
 *
 */
public class ButtonLayout implements LayoutManager{

    /**
     * These fields are mutable and not final; LEFT and VERTICAL share the value 1, so orientation
     * and align values must not be mixed up.
     */
    public static int HORIZONTAL = 0;
    public static int VERTICAL = 1;

    public static int LEFT = 1;
    public static int RIGHT = 2;
    public static int CENTER = 3;
    public static int TOP = 4;
    public static int BOTTOM = 5;

    protected int orientation = HORIZONTAL;
    protected int horizontalAlign = CENTER;
    protected int verticalAlign = BOTTOM;
    protected int gap = 10;
    /**
     * Creates default layout
     */
    public ButtonLayout() {
    }


    public ButtonLayout( int gap ){
        this.gap = gap;
    }

    public ButtonLayout( int gap, int horizontalAlign, int verticalAlign ){
        this.gap = gap;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    public ButtonLayout( int gap, int orientation  ){
        this.gap = gap;
        this.orientation = orientation;
    }

    public ButtonLayout( int gap, int orientation, int horizontalAlign, int verticalAlign ){
        this.gap = gap;
        this.orientation = orientation;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }



    @Override
    public void addLayoutComponent(String name, Component comp) {
        // Components are read directly from the parent container, so no per-component registration
        // is kept; adding a component with a constraint string fails here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        int maxWidth = 0;
        int maxHeight = 0;
        Insets insets = parent.getInsets();
        // Every component gets the largest preferred width and height, so all buttons come out the
        // same size.
        for( int k = 0; k < parent.getComponentCount(); k++ ){
            Component comp = parent.getComponent(k);
            Dimension d = comp.getPreferredSize();
            maxWidth = Math.max(maxWidth, d.width);
            maxHeight = Math.max(maxHeight, d.height);
        }

        if (orientation == VERTICAL) {
            /* Vertikalni zarovnani -> vyska je dana mezerami mezi jednotlivymi komponentami a jejich vyskami */
            int totalButtonHeight = (maxHeight + gap) * parent.getComponentCount()- gap;
            return new Dimension(maxWidth + insets.left + insets.right, totalButtonHeight +
                    insets.top + insets.bottom);
        }
        else {
            /* Horizontalni zarovnami -> sirka je dana mezerami mezi jednotlivymi komponentami a jejich sirkami */
            int totalButtonWidth = (maxWidth + gap) * parent.getComponentCount() - gap;
            return new Dimension(totalButtonWidth + insets.left + insets.right, maxHeight +
                    insets.top + insets.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // The minimum size equals the preferred size, so the layout never shrinks components below
        // their largest preferred size.
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        int maxWidth = 0;
        int maxHeight = 0;
        Insets insets = parent.getInsets();
        for( int k = 0; k < parent.getComponentCount(); k++ ){
            Component comp = parent.getComponent(k);
            Dimension d = comp.getPreferredSize();
            maxWidth = Math.max(maxWidth, d.width);
            maxHeight = Math.max(maxHeight, d.height);
        }

        int totalButtonWidth = 0;
        int totalButtonHeight = 0;
        if (orientation == VERTICAL) {
            /* Vertikalni zarovnani -> vyska je dana mezerami mezi jednotlivymi komponentami a jejich vyskami */
            totalButtonHeight = (maxHeight + gap) * parent.getComponentCount()- gap;
            totalButtonWidth = maxWidth;
        }
        else {
            /* Horizontalni zarovnami -> sirka je dana mezerami mezi jednotlivymi komponentami a jejich sirkami */
            totalButtonWidth = (maxWidth + gap) * parent.getComponentCount() - gap;
            totalButtonHeight = maxHeight;
        }

        // Only one axis advances per component: vertical steps y by height plus gap, horizontal
        // steps x by width plus gap.
        int yOffset = 0;
        if (orientation == VERTICAL){
            yOffset = maxHeight + gap;
        }
        int xOffset = maxWidth + gap;
        if (orientation == VERTICAL){
            xOffset = 0;
        }

        //nastaveni y
        int y;
        if (verticalAlign == TOP){
            y = insets.top;
        }
        else if( verticalAlign == CENTER ) {
            // Centering ignores insets, unlike TOP and BOTTOM. Any value other than TOP or CENTER,
            // including the default BOTTOM, aligns to the bottom.
            y = (parent.getHeight() - totalButtonHeight) / 2;
        }
        else{
            y = parent.getHeight() - totalButtonHeight - insets.bottom;
        }

        //nastaveni x
        int x;
        if( horizontalAlign == LEFT ) {
            x = insets.left;
        }
        else if( horizontalAlign == RIGHT ) {
            // Any horizontal value other than LEFT or RIGHT centers. Example: width 400, 3 buttons
            // 80 wide, gap 10, total 260, RIGHT with no insets gives x = 140.
            x = parent.getWidth() - totalButtonWidth - insets.right;
        }
        else{
            x = (parent.getWidth() - totalButtonWidth) / 2;
        }

        /* Nastaveni polohy komponent - vsechny jsou nastaveny stejne - dle maximalni shodny velikost*/
        for( int k = 0; k < parent.getComponentCount(); k++ ){
            Component comp = parent.getComponent(k);
            // Positions are not clamped, so a parent smaller than the total size gives negative
            // coordinates or overflow.
            comp.setBounds(x, y, maxWidth, maxHeight);
            x += xOffset;
            y += yOffset;
        }
    }


}
