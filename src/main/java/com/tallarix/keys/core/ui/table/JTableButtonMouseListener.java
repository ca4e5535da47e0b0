package com.tallarix.keys.core.ui.table;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/**
 * A MouseListener installed on a JTable that forwards mouse events to
 * JButton values shown in its cells.
 */
public class JTableButtonMouseListener implements MouseListener {

    private JTable table;

    private void forwardEventToButton(MouseEvent e, boolean clicked) {
        TableColumnModel columnModel = table.getColumnModel();
        // This returns -1 when x lies outside all columns; the range check below rejects that.
        int column = columnModel.getColumnIndexAtX(e.getX());
        // This assumes all rows share one height, for example y=45 with a row height of 16 gives
        // row 2.
        int row = e.getY() / table.getRowHeight();
        Object value;
        JButton button;

        if (row >= table.getRowCount() || row < 0 ||
            column >= table.getColumnCount() || column < 0) {
            return;
        }

        value = table.getValueAt(row, column);

        // Cells whose value is not a JButton are ignored, so this listener can sit on tables with
        // mixed cells.
        if (!(value instanceof JButton)) {
            return;
        }

        button = (JButton)value;

        // A click triggers the button directly; other events are converted
        // to the button's coordinates and dispatched to it.
        if (clicked) {
            // doClick fires the button's action listeners; press and release events alone would
            // not.
            button.doClick();
        } else {
            // The event is converted from table coordinates into the button's own coordinates
            // before it is dispatched.
            MouseEvent buttonEvent = SwingUtilities.convertMouseEvent(table, e, button);
            button.dispatchEvent(buttonEvent);
        }
        // This is necessary so that when a button is pressed and released
        // it gets rerendered properly.  Otherwise, the button may still appear
        // pressed down when it has been released.
        table.repaint();
    }

    public JTableButtonMouseListener(JTable table) {
        // Only the reference is stored. The caller must also register this listener on the same
        // table, since event coordinates are read relative to it.
        this.table = table;
    }

    @Override
	public void mouseClicked(MouseEvent e) {
        forwardEventToButton(e, true);
    }

    @Override
	public void mouseEntered(MouseEvent e) {
        forwardEventToButton(e, false);
    }

    @Override
	public void mouseExited(MouseEvent e) {
        forwardEventToButton(e, false);
    }

    @Override
	public void mousePressed(MouseEvent e) {
        forwardEventToButton(e, false);
    }

    @Override
	public void mouseReleased(MouseEvent e) {
        forwardEventToButton(e, false);
    }

}
