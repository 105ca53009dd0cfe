package sgcc.nds.jdbc.dbaccess;

import java.util.ResourceBundle;

/**
 * The driver's messages, read from Messages.properties beside this class.
 */
public class Const {
	/**
	 * A missing bundle makes getBundle throw MissingResourceException while this class
	 * initializes.
	 */
	public static final ResourceBundle res = ResourceBundle.getBundle("sgcc.nds.jdbc.dbaccess.Messages");
}
