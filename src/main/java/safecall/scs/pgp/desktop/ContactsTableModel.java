/*
 * A read-only table model: rows and column headers pass straight to DefaultTableModel, and
 * isCellEditable refuses every cell.
 */
package safecall.scs.pgp.desktop;

import javax.swing.table.DefaultTableModel;

final class ContactsTableModel extends DefaultTableModel {

	private SafecallScsDesktop g;
	ContactsTableModel(SafecallScsDesktop g, Object[][] string, Object[] strings) {
		super(string, strings);
		this.g = g;
	}
	
	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
