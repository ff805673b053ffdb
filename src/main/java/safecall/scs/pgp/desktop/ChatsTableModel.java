/*
 * Wraps a DefaultTableModel built from the given rows and column names and makes every cell
 * read-only, whatever its row or column.
 */
package safecall.scs.pgp.desktop;

import javax.swing.table.DefaultTableModel;

final class ChatsTableModel extends DefaultTableModel{
  private SafecallScsDesktop desktop; 

  ChatsTableModel(SafecallScsDesktop desktopObj,Object[][] data, Object[] columnNames) {
    super(data, columnNames);
    this.desktop = desktopObj;
  }
  
 @Override
public boolean isCellEditable(int row, int column) {
  return false;
 }
}
