/*
 * Builds a fixed two-row grid of name/value labels inside a titled border: names sit right-aligned
 * in column 0 and values sit in column 1, which takes all extra width. Everything is set up once
 * from the constructor through initComponents, and the class offers no method to change the label
 * texts afterwards.
 */
package ralvivan;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MapEventTemplatePanel extends JPanel
{
  private JLabel mRecordableTimeNameLabel;
  private JLabel mRecordableTimeValueLabel;
  private JLabel mRecordTargetNameLabel;
  private JLabel mRecordTargetValueLabel;
  private JLabel mSpacerLabel;

  public MapEventTemplatePanel()
  {
    initComponents();
  }

  private void initComponents() {

    mRecordableTimeNameLabel = new JLabel();
    mRecordableTimeValueLabel = new JLabel();
    mRecordTargetNameLabel = new JLabel();
    mRecordTargetValueLabel = new JLabel();
    mSpacerLabel = new JLabel();

    setBorder(BorderFactory.createTitledBorder("storageInformation"));
    setLayout(new GridBagLayout());

    mRecordableTimeNameLabel.setText("recordableTime:");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // LINE_END pushes the name against its value; the 3-pixel left and right insets keep it off
    // the border and away from the value column.
    gridBagConstraints.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints.insets = new Insets(0, 3, 0, 3);
    add(mRecordableTimeNameLabel, gridBagConstraints);

    mRecordableTimeValueLabel.setText("-1");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.LINE_START;
    // Only the value column has weightx 1.0, so when the panel widens all spare width goes to
    // column 1 and the names keep their preferred width.
    gridBagConstraints.weightx = 1.0;
    add(mRecordableTimeValueLabel, gridBagConstraints);

    mRecordTargetNameLabel.setText("recordTarget:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.LINE_END;
    gridBagConstraints.insets = new Insets(0, 3, 0, 3);
    add(mRecordTargetNameLabel, gridBagConstraints);

    mRecordTargetValueLabel.setText("true");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints.weightx = 1.0;
    add(mRecordTargetValueLabel, gridBagConstraints);

    // This label shares cell (0,0) with the recordableTime name label. In a monospaced font a run
    // of spaces has a width that does not depend on which glyphs are used, so it sets a floor on
    // the width of column 0.
    mSpacerLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
    mSpacerLabel.setText("                                     ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    add(mSpacerLabel, gridBagConstraints);
  }

}
