/*
 * Builds a one-row panel with a GridBagLayout holding a monospaced spacer label, a right-aligned
 * text label and a combo box. The label and combo box are created in initComponents, which the
 * constructor calls, so the getters return them from construction on. Callers use the getters to
 * set the label text and the combo box items in place of the fixed ones set here.
 */
package ralvivan;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ListEventTemplatePanel extends JPanel
{
  private JComboBox<String> mComboBox;
  private JLabel mLabel;
  private JLabel mSpacerLabel;

  public JLabel getLabel()
  {
    return mLabel;
  }
  /**
   * Returns the combo box under the raw JComboBox type, so callers see items as Object rather than
   * String.
   */
  public JComboBox getComboBox()
  {
    return mComboBox;
  }
  
  
  /**
   * Creates new form ListEventTemplate
   */
  public ListEventTemplatePanel()
  {
    initComponents();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    mLabel = new JLabel();
    mComboBox = new JComboBox<>();
    mSpacerLabel = new JLabel();

    setLayout(new GridBagLayout());

    mLabel.setText("currentShutterSpeed:");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(4, 3, 0, 3);
    add(mLabel, gridBagConstraints);

    mComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    mComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        mComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    // Fill HORIZONTAL together with weightx 1.0 makes the combo box stretch across all extra
    // width, since it is the only component given a nonzero weight.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.weightx = 1.0;
    add(mComboBox, gridBagConstraints);

    mSpacerLabel.setFont(new Font("Monospaced", Font.PLAIN, 11)); // NOI18N
    // The spacer's width comes from the number of spaces times the fixed character width of the
    // monospaced font, so the left columns keep a steady minimum width whatever text the label
    // shows.
    mSpacerLabel.setText("                                     ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.insets = new Insets(0, 4, 0, 0);
    add(mSpacerLabel, gridBagConstraints);
  }

  private void mComboBoxActionPerformed(ActionEvent evt) {
  }

}
