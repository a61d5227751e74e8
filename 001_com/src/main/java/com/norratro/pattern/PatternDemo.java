/*
 * Builds an 8x8 chess board as a demo of the pattern view. The string table `boardDefinition`
 * becomes 64 Square beans, each holding an optional Piece, in row-major order. The board list, the
 * fixed layout `chessBoardLayout` and the stamp renderer `squareStamp` go into a Pattern with an
 * empty selection set. The Pattern's component is shown in a scrolling Swing frame. A bean editor
 * for the pattern's x scale, y scale and detailed properties sits at the top of the frame.
 */
package com.norratro.pattern;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.transformer.Transformer;
import org.tornetro.view.bean.impl.BeanEditor;

public class PatternDemo {
    /**
     * Each square is painted as a colored rounded cell with highlight overlays, plus the piece
     * letter in Basic mode. For Detailed and Tooltip modes it is painted with the list renderer
     * built in buildTooltip. Help keeps the patterns registered through listen and unlisten.
     */
    private static final PatternRenderer<Square> squareStamp = new PatternRenderer<Square>() {
        private final Help<Square> help = new Help<Square>();
        private final Renderer<Square> tooltip = buildTooltip();
        @Override
        public void unlisten(Pattern<Square> pattern) {
            help.unlisten(pattern);
        }
        @Override
        public void stamp(Graphics2D d, boolean highlight, boolean startHighlight, Square o, Dimension bounds, StampType type, Shape detailedShape, Point detailedPos) {
            // The detailed stamp paints at detailedPos by shifting the origin and then undoing the
            // shift, so later drawing on the same Graphics2D is not offset.
            d.translate(detailedPos.x, detailedPos.y);
            stamp(d, highlight, startHighlight, o, bounds, type);
            d.translate(-detailedPos.x, -detailedPos.y);
        }
        private Renderer<Square> buildTooltip() {
            return new ListRendererBuilder<Square>().create(new Transformer<Square, List<Value>>() {
                @Override
                public List<Value> transform(Square source) {
                    // The tooltip rows are position and square color, plus name, piece color and
                    // letter only when the square holds a piece.
                    List<Value> values = new ArrayList<Value>();
                    values.add(Value.of("Position", source.position, String.class));
                    // These colors match the gray and light gray used by paintBackground, so the
                    // tooltip swatch shows the square as drawn.
                    values.add(Value.of("Color", source.black ? Color.gray  : Color.lightGray, Color.class));
                    Piece piece = source.piece.get();
                    if (piece != null) {
                        values.add(Value.of("Piece", piece.name, String.class));
                        values.add(Value.of("Piece color", piece.black ? Color.gray : Color.lightGray, Color.class));
                        values.add(Value.of("Icon", piece.icon, String.class));
                    }
                    return values;
                }
            });
        }
        @Override
        public void listen(Pattern<Square> pattern) {
            help.listen(pattern);

        }
        @Override
        public void stamp(Graphics2D d, boolean highlight, boolean startHighlight, Square o, Dimension bounds, StampType type) {
            // Only the Tooltip type gets the shared tooltip background; Basic and Detailed get the
            // square-colored board background with highlights.
            if (type.tooltip()) {
                TooltipHelp.paintBackground(d, bounds);
            } else {
                paintBackground(d, highlight, startHighlight, o, bounds);
            }
            // large() is true for Detailed and Tooltip, so both draw the full value list; Basic
            // draws just the piece letter.
            if (type.large()) {
                tooltip.paint(d, bounds, o);
            } else {
                paintBasic(d, o);
            }
        }
        private void paintBackground(Graphics2D d, boolean highlight, boolean startHighlight, Square o, Dimension bounds) {
            d.setColor((o.black ? Color.gray : Color.lightGray));
            // The cell is inset 2 px on each side with corner arcs of 4. For example, 32x32 bounds
            // give a 28x28 fill at (2,2).
            d.fillRoundRect(2, 2, bounds.width - 4, bounds.height - 4, 4, 4);
            if (startHighlight) {
                d.setStroke(new BasicStroke(2));
                d.setColor(Color.black);
                d.drawRoundRect(2, 2, bounds.width - 4, bounds.height - 4, 4, 4);
            }
            if (highlight) {
                // A blue fill at alpha 75 of 255 is drawn over the square color, so the color
                // still shows through.
                d.setColor(new Color(0, 0, 255, 75));
                d.fillRoundRect(2, 2, bounds.width - 4, bounds.height - 4, 4, 4);
            }
        }
        private void paintBasic(Graphics2D d, Square o) {
            Piece piece = o.piece.get();
            if (piece != null) {
                d.setColor(piece.black ? Color.black : Color.white);
                // The icon is the one-letter piece code, drawn in black or white at (10,20), e.g.
                // "K" for a king.
                d.drawString(piece.icon, 10, 20);
            }
        }
        @Override
        public Dimension getBounds(Graphics2D d, Square item) {
            // The size comes from the tooltip renderer, which is the renderer used when paint
            // draws the item.
            return tooltip.getBounds(d, item);
        }
        @Override
        public void paint(Graphics2D d, Dimension bounds, Square item) {
            // Painting through the Renderer interface always uses the Tooltip stamp with no
            // highlights.
            stamp(d, false, false, item, bounds, StampType.Tooltip);
        }
        @Override
        public boolean shouldRender(Square item) {
            return true;
        }
    };
    /**
     * Lays out items row-major, 8 per row. Index idx sits at row idx/8 and column idx%8. Cells are
     * 32*mountCount wide and 32*c high, so every cell has the same size.
     */
    private static final Layout chessBoardLayout = new Layout()
    {

        @Override
        public int width(int type, int mountCount, int idx)
        {
            return 32 * mountCount;
        }
        @Override
        public Set<Integer> makeSelectionSet() {
            return new TreeSet<Integer>();
        }
        @Override
        public Point where(int idx, int type, int mountCount, int c) {
            // Example: idx 10 with mountCount 1 and c 1 gives row 1 and column 2, so the Point is
            // (64,32).
            int r = idx / 8;
            int cIdx = idx % 8;
            int w = width(type, mountCount, idx);
            int h = height(type, c, idx);
            return new Point(cIdx * w, r * h);
        }
        @Override
        public Area surroundings(int idx, int type, int mountCount, int c) {
            int r = idx / 8;
            int cIdx = idx % 8;
            int w = width(type, mountCount, idx);
            int h = height(type, c, idx);
            // The cell outline is a closed rectangle from the top-left to the bottom-right corner
            // of the cell at idx.
            GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
            p.moveTo(cIdx * w, r * h);
            p.lineTo((cIdx + 1) * w, r * h);
            p.lineTo((cIdx + 1) * w, (r + 1) * h);
            p.lineTo(cIdx * w, (r + 1) * h);
            return new Area(p);
        }
        @Override
        public boolean isConstantSizeLayout() {
            return true;
        }
        @Override
        public int what(Point point, int type, int mountCount, int c) {
            // This is the inverse of where, using cell 0's size since all cells match. Example:
            // point (70,40) at scale 1 gives column 2 and row 1, so index 10.
            int cIdx = point.x / width(type, mountCount, 0);
            int rIdx = point.y / height(type, c, 0);
            return (rIdx * 8) + cIdx;
        }
        @Override
        public WellHierarchy getWellHierarchy(int mountCount) {
            return new WellHierarchyDefault(mountCount);
        }
        @Override
        public Dimension preferredSize(int type, int mountCount, int c)
        {
            // Eight cells each way, so 256x256 at scale 1.
            return new Dimension(8 * width(type, mountCount, 0), 8 * height(type, c, 0));
        }
        @Override
        public Position position(int type, int idx) {
            return null;
        }
        @Override
        public int height(int type, int c, int idx)
        {
            return 32 * c;
        }
        @Override
        public void fill(Set<Integer> set, int from, int to, int maxSize)
        {
            // Adds every index in the rectangle whose opposite corners are from and to. Rows and
            // columns are swapped into order, so any corner pair works. Example: from 10 (row 1,
            // col 2) and to 17 (row 2, col 1) give rows 1–2 and cols 1–2, so {9,10,17,18}.
            int rMin = from / 8;
            int cMin = from % 8;
            int rMax = to / 8;
            int cMax = to % 8;
            if (rMax < rMin) {
                int tmp = rMin;
                rMin = rMax;
                rMax = tmp;
            }
            if (cMax < cMin) {
                int tmp = cMin;
                cMin = cMax;
                cMax = tmp;
            }
            for (int r = rMin; r <= rMax; r++) {
                for (int c = cMin; c <= cMax; c++) {
                    set.add((r * 8) + c);
                }
            }
        }
        @Override
        public void background(Graphics2D d, int type, int mountCount, int c)
        {
            d.setColor(Color.white);
            // Fills the whole preferred-size area from the origin with white.
            d.fill(new Rectangle(preferredSize(type, mountCount, c)));
        }
        @Override
        public int rowCount(int maxSize) {
            // Integer division, so 64 items give 8 rows and a partial last row is dropped.
            return maxSize / 8;
        }
        @Override
        public int columnCount(int maxSize) {
            return 8;
        }
    };
    /**
     * Each entry is a piece letter followed by a color code: 'b' for black, 'w' for white. Two
     * spaces mean an empty square. Index 0 is the top-left square, so black pieces fill the first
     * two rows. Lower-case k is a knight and upper-case K a king, as mapped in `names`.
     */
    private static final String[] boardDefinition = new String[] {
            "rb", "kb", "bb", "Kb", "qb", "bb", "kb", "rb", 
            "pb", "pb", "pb", "pb", "pb", "pb", "pb", "pb",
            "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ",
            "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ",
            "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ",
            "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ",
            "pw", "pw", "pw", "pw", "pw", "pw", "pw", "pw",
            "rw", "kw", "bw", "qw", "Kw", "bw", "kw", "rw",
    };
    /**
     * Maps a piece letter to the full name shown in the tooltip.
     */
    private static final Map<String, String> names = new HashMap<String, String>();
   
    static {
        names.put("r", "rook");
        names.put("k", "knight");
        names.put("b", "bishop");
        names.put("K", "king");
        names.put("q", "queen");
        names.put("p", "pawn");
    }

    public static void main(String[] args) {
        CList<Square> board = new CListDefault<Square>(64);
        for (int i = 0; i < 64; i++) {
            Square square = new Square(i);
            // trim turns an empty entry "  " into a zero-length string, which skips Piece
            // creation. Otherwise char 0 is the letter and char 1 the color.
            String pieceStr = boardDefinition[i].trim();
            if (pieceStr.length() != 0) {
                boolean black = pieceStr.charAt(1) == 'b';
                String pieceType = String.valueOf(pieceStr.charAt(0));
                // The Piece constructor order is (black, icon, name), so the letter becomes the
                // icon and the mapped word the name.
                square.piece.set(new Piece(black, pieceType, names.get(pieceType)));
            }
            board.add(square);
        }
        // The layout is wrapped in an immutable prop, the board in a list prop, and the selection
        // starts as an empty Integer set prop.
        ReferenceDefault<Layout> layoutRef = ReferenceDefault.create(
                PropImmutable.create(Layout.class, "layout", chessBoardLayout));
        ReferenceDefault<CList<Square>> boardRef = ReferenceDefault.create(
                ListPropDefault.create(Square.class, "board", board));
        Pattern<Square> pattern = new Pattern<Square>(layoutRef, squareStamp, boardRef,
                SetPropDefault.create(Integer.class, "selection"));
        pattern.enableTooltips();
        // ViewBean gathers the pattern's own scale and detail props, so edits in the BeanEditor
        // change the pattern view.
        ViewBean viewBean = new ViewBean(pattern.xScale(), pattern.yScale(), pattern.detailed());
        BeanEditor viewEditor = BeanEditor.create(ReferenceDefault.create(
                ChangeablePropDefault.create(ViewBean.class, "scale", viewBean)));
        
        JFrame jFrame = new JFrame();
        jFrame.setSize(800, 800);
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // A null argument centers the frame on the screen.
        jFrame.setLocationRelativeTo(null);
        // The pattern goes in the center of the content pane's BorderLayout with scrolling; the
        // editor goes NORTH.
        JScrollPane scrollPane = new JScrollPane(pattern.getComponent());
        jFrame.getContentPane().add(scrollPane);
        jFrame.getContentPane().add(viewEditor.getComponent(), BorderLayout.NORTH);
        jFrame.setVisible(true);
    }
    /**
     * A bean made only of existing props passed in, with no fields of its own.
     */
    private static class ViewBean extends BeanDefault {
        ViewBean(Prop<?>... props) {
            for (Prop<?> prop : props) {
                addProp(prop);
            }
        }
    }
    /**
     * One board cell: algebraic position label, square color, and an editable piece prop that is
     * null when empty.
     */
    private static class Square extends BeanDefault {
        private final Prop<Piece> piece = editable(Piece.class, "piece", null);
        private final String position;
        private final String[] rows = new String[] {"a", "b", "c", "d", "e", "f", "g", "h" };
        private final boolean black;
        private Square(int i) {
            super();
            // Despite the names, col holds the rank number and row the file letter. Index 0 gives
            // "a8" and index 63 (rank 8-7=1, file rows[7]) gives "h1".
            int col = 8-(i / 8);
            String row = rows[i % 8];
            position = row + col;
            // alternate colours along both rows and columns
            black = (i / 8 + i % 8) % 2 == 0;
        }
    }
    /**
     * An immutable value holding piece color, one-letter icon and full name.
     */
    private static class Piece implements Immutable {
        private final String name;
        private final String icon;
        private final boolean black;
        private Piece(boolean black, String icon, String name) {
            super();
            this.black = black;
            this.icon = icon;
            this.name = name;
        }
    }
}
