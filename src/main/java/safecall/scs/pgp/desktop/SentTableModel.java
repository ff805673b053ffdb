/*
 * A table model built from given rows and column headers; isCellEditable returns false for every
 * cell.
 */
package safecall.scs.pgp.desktop;

import javax.swing.table.DefaultTableModel;

final class SentTableModel extends DefaultTableModel {

	private SafecallScsDesktop g;
	SentTableModel(SafecallScsDesktop g, Object[][] string, Object[] strings) {
		super(string, strings);
		this.g = g;
	}
	
	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
