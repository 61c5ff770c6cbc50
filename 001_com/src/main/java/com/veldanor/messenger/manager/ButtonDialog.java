/*
 * Shows a Swing dialog that edits one DBButton: its name, URL, link or event type, left or bottom
 * position, SQL, interval and a bitmap image. The constructor runs jbInit to build the grid with
 * English defaults, then OnInitDialog to replace the labels with strings from
 * SoftPhoneManagerFrame, then either creates a new DBButton or copies the given one into the
 * fields through setButton. Record checks the fields, writes them back into that same DBButton,
 * sets recordFlag and disposes; Close sets the button to null and disposes, so the caller reads
 * getButton and recordFlag once the dialog is gone. A chosen image is stored into the button as
 * soon as it is picked, before Record is pressed.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.database.DBButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ButtonDialog extends JDialog {
	/**
	 * When an existing button is passed in, this is the caller's own object, so Record and the
	 * image chooser change it in place; Close replaces the reference with null.
	 */
	private DBButton button;
	/**
	 * Set only at the end of a Record that passed every check; it stays false when the dialog is
	 * closed in any other way.
	 */
	public boolean recordFlag = false;
	JPanel panel1 = new JPanel();
	JLabel jLabel_type = new JLabel();
	JTextField jTextField_name = new JTextField();
	JLabel jLabel_url = new JLabel();
	JPanel jPanel_button = new JPanel();
	JButton jButton_close = new JButton();
	JButton jButton_record = new JButton();
	JLabel jLabel_name = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JTextArea jTextArea_sql = new JTextArea();
	JTextField jTextField_url = new JTextField();
	JRadioButton jRadioButton_type_link = new JRadioButton();
	JRadioButton jRadioButton_type_event = new JRadioButton();
	JRadioButton jRadioButton_position_left = new JRadioButton();
	JRadioButton jRadioButton_position_bottom = new JRadioButton();
	JLabel jLabel_position = new JLabel();
	JLabel jLabel_sql = new JLabel();
	JLabel jLabel_intervals = new JLabel();
	JTextField jTextField_interval = new JTextField();
	JLabel jLabel_image = new JLabel();
	JButton jButton_image = new JButton();
	JLabel jLabel_image_description = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabel_intervals_description = new JLabel();
	ButtonGroup buttonGroup_type = new ButtonGroup();
	ButtonGroup buttonGroup_position = new ButtonGroup();
	
	/**
	 * Runs the dialog alone with no owner and no button, so it starts from a new DBButton.
	 */
	public static void main(String[] args) {
		ButtonDialog dlg = new ButtonDialog(null,"Button Dialog",true,null);
		dlg.setVisible(true);
	}
	
	/**
	 * The order matters: jbInit sets the English defaults that OnInitDialog then overwrites, and
	 * the button fields are filled last. An exception during setup is only printed, so the button
	 * is still assigned afterwards. Because Record is the default button, Enter triggers the same
	 * checks as clicking it.
	 */
	public ButtonDialog(Frame owner, String title, boolean modal, DBButton button) {
		super(owner, title, modal);
		try {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			jbInit();
			OnInitDialog();
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);
			SoftPhoneManagerFrame.setCenterLocation(this);
			setResizable(true);
			this.getRootPane().setDefaultButton(jButton_record);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(button == null) { 
			this.button = new DBButton();
		} else {
			setButton(button);
		}
	}

	/**
	 * Each text comes from a property key, with the English word as the fallback when the key is
	 * absent.
	 */
	public void OnInitDialog(){
		//i18n
		//setup interface elements test strings         
		setSize( 400, 400 );
		//setup button size
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		// Replaces the fixed 80 x 25 preferred size that jbInit gave both buttons.
		jButton_record.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		//setup lable
		jButton_record.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "record"));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString("static.close", "close"));
		jLabel_type.setText(SoftPhoneManagerFrame.getPropertyString("static.button.type", "type"));
		jLabel_position.setText(SoftPhoneManagerFrame.getPropertyString("static.button.position", "position"));
		jLabel_name.setText(SoftPhoneManagerFrame.getPropertyString("static.button.name", "name"));
		jLabel_url.setText(SoftPhoneManagerFrame.getPropertyString("static.button.url", "url"));
		jLabel_sql.setText(SoftPhoneManagerFrame.getPropertyString("static.button.sql", "sql"));
		jLabel_intervals.setText(SoftPhoneManagerFrame.getPropertyString("static.button.intervals", "intervals"));
		jLabel_intervals_description.setText(SoftPhoneManagerFrame.getPropertyString("static.button.intervals.description", "seconds"));
		jLabel_image.setText(SoftPhoneManagerFrame.getPropertyString("static.button.image", "image"));
		jLabel_image_description.setText(SoftPhoneManagerFrame.getPropertyString("static.button.image.description", "(16 x 16 pixels)"));

		jRadioButton_type_link.setText(SoftPhoneManagerFrame.getPropertyString("static.button.type.link", "Link Button"));
		jRadioButton_type_event.setText(SoftPhoneManagerFrame.getPropertyString("static.button.type.event", "Event Button"));
		jRadioButton_position_left.setText(SoftPhoneManagerFrame.getPropertyString("static.button.position.left", "Left"));
		jRadioButton_position_bottom.setText(SoftPhoneManagerFrame.getPropertyString("static.button.position.bottom", "Bottom"));
	}
	
	/**
	 * Labels go in column 0, rows 0 to 7, and the inputs go in columns 1 to 3. The SQL row is the
	 * only one with a vertical weight, so it takes any extra height when the dialog is resized.
	 */
	@SuppressWarnings("deprecation")
	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jLabel_type.setText("Type");
		jLabel_url.setText("URL");
		jButton_close.setPreferredSize(new Dimension(80, 25));
		jButton_close.setText("Close");
		jButton_close.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
					jButton_close_actionPerformed(actionEvent);
			}
		});
		jButton_record.setPreferredSize(new Dimension(80, 25));
		jButton_record.setText("Record");
		jButton_record.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				jButton_record_actionPerformed(actionEvent);
			}
		});
		jLabel_name.setText("Name");
		jRadioButton_type_link.setSelected(true);
		jRadioButton_type_link.setText("Link Button");
		jRadioButton_type_link.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jRadioButton_type_link_actionPerformed(e);
			}
		});;
		jRadioButton_type_event.setText("Event Button");
		jRadioButton_type_event.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jRadioButton_type_event_actionPerformed(e);
			}
		});
		jRadioButton_position_left.setSelected(true);
		jRadioButton_position_left.setText("Left");
		jRadioButton_position_bottom.setText("Bottom");
		jLabel_position.setText("Position");
		jLabel_sql.setText("SQL");
		jLabel_intervals.setText("Interval");
		jLabel_image.setText("Image");
		jButton_image.setText("...");
		jButton_image.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_image_actionPerformed(e);
			}
		});
		jLabel_image_description.setToolTipText("");
		jLabel_image_description.setText("(16 x 16 pixels)");
		jLabel_intervals_description.setText("seconds (Interval)");
		// The link type is selected at start, so SQL and interval begin disabled; only the event
		// radio handler enables them.
		jTextArea_sql.setEnabled(false);
		jTextArea_sql.setLineWrap(true);
		jTextArea_sql.setWrapStyleWord(true);
		jTextField_interval.setEnabled(false);
		// With the horizontal bar off and word wrap on, long SQL text wraps at word boundaries and
		// never scrolls sideways.
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jPanel_button.add(jButton_record);
		jPanel_button.add(jButton_close);
		jScrollPane1.getViewport().add(jTextArea_sql);
		getContentPane().add(panel1, BorderLayout.CENTER);
		panel1.add(jLabel_type,             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 5));
		panel1.add(jLabel_position,         new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jLabel_name,             new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jTextField_name,            new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 5));
		panel1.add(jLabel_url,             new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 5));
		panel1.add(jTextField_url,            new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 5));
		panel1.add(jLabel_sql,             new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		// Spans four columns with weight 1.0 in both directions, so the SQL area absorbs extra
		// width and height.
		panel1.add(jScrollPane1,            new GridBagConstraints(1, 4, 4, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jLabel_intervals,             new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jLabel_image,             new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jPanel_button, new GridBagConstraints(0, 7, 4, 1, 1.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0));
		panel1.add(jRadioButton_type_link,            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jRadioButton_type_event,            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jRadioButton_position_left,             new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jRadioButton_position_bottom,                                  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jLabel_intervals_description,           new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0));
		panel1.add(jButton_image,             new GridBagConstraints(3, 6, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jLabel_image_description,             new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0));
		panel1.add(jTextField_interval,             new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 5));
		// Without these groups both radio buttons of a pair could be selected at once.
		buttonGroup_type.add(jRadioButton_type_link);
		buttonGroup_type.add(jRadioButton_type_event);
		buttonGroup_position.add(jRadioButton_position_left);
		buttonGroup_position.add(jRadioButton_position_bottom);
	}
	/**
	 * Calls equals on button.type and button.position, so both must be non-null in the button
	 * passed in.
	 */
	private void setButton(DBButton button) {
		this.button = button;
		jTextField_name.setText(button.name);
		jTextField_url.setText(button.url);
		jTextArea_sql.setText(button.sql);
		if(button.type.equals(DBButton.type_event)) {
			jRadioButton_type_event.setSelected(true);
			// setSelected does not fire an ActionEvent, so the handler is called directly to
			// enable the SQL and interval fields; it ignores its argument, so null is enough.
			jRadioButton_type_event_actionPerformed(null);
			jTextArea_sql.setText(button.sql);
			jTextField_interval.setText(button.intervals);
		}
		if(button.position.equals(DBButton.position_bottom)) {
			jRadioButton_position_bottom.setSelected(true);
		}
		// Shows the stored image beside the size hint, if the button has one.
		jLabel_image_description.setIcon(button.getIcon());
	}
	
	public DBButton getButton() {
		return button;
	}
	/**
	 * Every failed check returns silently and leaves the dialog open. For example, a name of "   "
	 * trims to "" and stops the save. An event button also needs non-empty SQL and interval text,
	 * and any button needs an image. Only after all checks pass are the fields copied; sql and
	 * intervals are written only for event buttons.
	 */
	public void jButton_record_actionPerformed(ActionEvent actionEvent) {
		String name = jTextField_name.getText().trim();
		String url = jTextField_url.getText().trim();
		String sql = jTextArea_sql.getText().trim();
		String intervals = jTextField_interval.getText().trim();
		if(name.length() == 0 || url.length() == 0) return;
		if(jRadioButton_type_event.isSelected()) {
			if(sql.length() == 0 || intervals.length() == 0) {
				return;
			}
		}
		// An image must already be in the button, either loaded with an existing button or picked
		// with the "..." button.
		if(button.getIcon() == null) return;
		button.name = name;
		button.url = url;
		// Each pair is a ButtonGroup, so when left is not selected, bottom is the one selected;
		// the same holds for link and event.
		button.position = jRadioButton_position_left.isSelected() ? DBButton.position_left : DBButton.position_bottom;
		button.type = jRadioButton_type_link.isSelected() ? DBButton.type_link : DBButton.type_event;
		if(jRadioButton_type_event.isSelected()) {
			button.sql = sql;
			button.intervals = intervals;
		}
		dispose();
		recordFlag = true;
	}

	/**
	 * Returning null from getButton tells the caller the edit was abandoned; an image picked
	 * earlier has already been written into the button object.
	 */
	public void jButton_close_actionPerformed(ActionEvent actionEvent) {
		button = null;
		dispose();
	}

	/**
	 * Only the "Bitmap Files" filter remains, because the chooser's default filter is removed
	 * first, and browsing starts in the working directory. The whole file is read into one array
	 * and handed to the button, and the label's icon is updated from it. Any exception while
	 * opening or reading is caught and ignored.
	 */
	public void jButton_image_actionPerformed(ActionEvent e){
		JFileChooser fc = new JFileChooser();
		HashProperties.setFont(fc,SoftPhoneManagerFrame.font);
		FileNameExtensionFilter imgFilter = new FileNameExtensionFilter("Bitmap Files","bmp");
		FileFilter filter = fc.getFileFilter();
		fc.removeChoosableFileFilter(filter);
		fc.setFileFilter(imgFilter);
		fc.setCurrentDirectory(new File("."));
		int returnVal = fc.showOpenDialog(ButtonDialog.this);
		if(returnVal == JFileChooser.APPROVE_OPTION){
			String image_path = fc.getSelectedFile().getAbsolutePath();
			try {
				FileInputStream fis = new FileInputStream(image_path);
				// The buffer size comes from available(), which for a file stream reports the
				// bytes that remain in the file.
				byte[] data = new byte[fis.available()];
				fis.read(data);
				button.setImage(data, true);
				jLabel_image_description.setIcon(button.getIcon());
			} catch(Exception ex) {
			}
		}
	}
	
	/**
	 * Disables and clears both event fields, so switching back to event starts with empty SQL and
	 * interval.
	 */
	public void jRadioButton_type_link_actionPerformed(ActionEvent e) {
		jTextArea_sql.setEnabled(false);
		jTextField_interval.setEnabled(false);
		jTextArea_sql.setText("");
		jTextField_interval.setText("");
	}
	
	/**
	 * Only enables the fields; any text already in them is kept.
	 */
	public void jRadioButton_type_event_actionPerformed(ActionEvent e) {
		jTextArea_sql.setEnabled(true);
		jTextField_interval.setEnabled(true);
	}
}
