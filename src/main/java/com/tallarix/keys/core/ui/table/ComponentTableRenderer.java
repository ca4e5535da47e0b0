package com.tallarix.keys.core.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell whose value is a Component (such as the Details button of a key pack row) as that
 * component, and every other cell with the renderer it was made with.
 */
public class ComponentTableRenderer implements TableCellRenderer {

	private TableCellRenderer defaultRenderer;

	public ComponentTableRenderer(TableCellRenderer defaultRenderer) {
		this.defaultRenderer = defaultRenderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (value instanceof Component) {
			return (Component) value;
		}
		return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
