/*
 * Answers callbacks from the XFA add-on with fixed local behaviour. Message boxes become short
 * toasts posted to the UI thread, and app-info queries and string ids map through switch tables to
 * constant strings. The download, request, prompt and file-dialog callbacks return null, empty
 * strings or false without doing any work. The class keeps no state, so one instance can serve any
 * number of calls and release has nothing to free.
 */
package com.zaltero.sdk;

import android.widget.Toast;

import com.zaltero.sdk.addon.xfa.AppProviderCallback;
import com.zaltero.sdk.common.WStringArray;
import com.zaltero.sdk.common.fxcrt.FileReaderCallback;

class AppProviderImpl extends AppProviderCallback {

	@Override
	public void beep(final int code) {
	}

	@Override
	public FileReaderCallback downLoadUrl(String url) {
		// Returning null hands the caller no reader for the URL.
		return null;
	}

	@Override
	public int msgBox(final String msg, String title, int type, int icon) {
		// The toast is queued on the UI thread and msgBox returns 0 at once, without waiting for
		// it to appear; title, type and icon are ignored, so every box shows as plain text.
		SDKUtil.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The context is read again when the Runnable runs, so if it has become null in
				// the meantime the toast is simply skipped.
				if(SDKUtil.getInstance().getContext() != null){
					Toast.makeText(SDKUtil.getInstance().getContext(),
							msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return 0;
	}

	@Override
	public String postRequestURL(String URL, String FormData, String ContentType, String ContentEncoding, String RequestFieldName) {
		return "";
	}

	@Override
	public boolean putRequestURL(String URL, String DataBuf, String ContentEncoding) {
		return false;
	}

	@Override
	public String response(String question, String label, String defaultResponse, boolean isMasked){
		return "";
	}

	@Override
	public String getAppInfo(int type) {

		String info = "";
		// Each type code selects one fixed string, and any code outside 0 to 5, negatives
		// included, falls to the default text; for example, getAppInfo(2) returns "Android".
		switch (type) {
		case 0:
			info = "11.0";
			break;
		case 1:
			info = "en-US";
			break;
		case 2:
			info = "Android";
			break;
		case 3:
			info = "Full";
			break;
		case 4:
			info = "Acrobat";
			break;
		case 5:
			info = "Exchange-Pro";
			break;		
		default:
			info = "Zaltero PDF SDK For Android";
		}

		return info;
	}

	@Override
	public String loadString(int xfaStringId) {
		String id = "";
		// Maps a string id to a message template. Id 0, negative ids and ids above 104 all give
		// the empty string. Placeholders such as %ls, %c and %d are returned unfilled; for
		// example, loadString(27) returns "expected identifier instead of '%ls'".
		switch (xfaStringId) {
		case 0:
			id = "";
			break;
		case 1:
			id = "%ls validate failed";
			break;
		case 2:
			id = "Calculate Override";
			break;
		case 3:
			id = "Are you sure you want to modify this field?";
			break;
		case 4:
			id = "You are not allowed to modify this field.";
			break;
		case 5:
			id = "Zaltero SDK";
			break;
		case 6:
			id = "Image Files(*.bmp;*.jpg;*.png;*.gif;*.tif)|*.bmp;*.jpg;*.png;*.gif;*.tif|All Files(*.*)|*.*||";
			break;
		case 7:
			id = "unknown error is catched!";
			break;
		case 8:
			// Ids 8 and 9 are fragments rather than whole messages, keeping a trailing and a
			// leading space respectively.
			id = "Unable to set ";
			break;
		case 9:
			id = " value!";
			break;
		case 10:
			id = "Invalid enumerated value: ";
			break;
		case 11:
			id = "Unsupport %ls method.";
			break;
		case 12:
			id = "Usupport %ls property.";
			break;
		case 13:
			id = "Invalid property set operation;";
			break;
		case 14:
			id = " doesn't have a default property";
			break;
		case 15:
			id = "Unable to set language value!";
			break;
		case 16:
			id = "Unable to set numPages value!";
			break;
		case 17:
			id = "Unable to set platform value!";
			break;
		case 18:
			id = "Unable to set validationsEnabled value!";
			break;
		case 19:
			id = "Unable to set variation value!";
			break;
		case 20:
			id = "Unable to set version value!";
			break;
		case 21:
			id = "Unable to set ready value!";
			break;
		case 22:
		// Ids 22 and 72 fall through to the same occurrence message, which is why there is no
		// separate case 72 further down.
		case 72:
			id = "The element [%ls] has violated its allowable number of occurrences";
			break;
		case 23:
			id = "Unable to set className value!";
			break;
		case 24:
			id = "Unable to set length value!";
			break;
		case 25:
			id = "unsupported char '%c'";
			break;
		case 26:
			id = "bad suffix on number";
			break;
		case 27:
			id = "expected identifier instead of '%ls'";
			break;
		case 28:
			id = "expected '%ls' instead of '%ls'";
			break;
		case 29:
			id = "invalidate char '%c'";
			break;
		case 30:
			id = "'%ls' redefinition ";
			break;
		case 31:
			id = "invalidate token '%ls'";
			break;
		case 32:
			id = "invalidate expression '%ls'";
			break;
		case 33:
			id = "undefined identifier '%ls'";
			break;
		case 34:
			id = "invalidate left-value '%ls'";
			break;
		case 35:
			id = "compiler error";
			break;
		case 36:
			id = "can't modify the '%ls' value";
			break;
		case 37:
			id = "function '%ls' has not %d parameters";
			break;
		case 38:
			id = "expected 'endif' instead of '%ls'";
			break;
		case 39:
			id = "unexpected expression '%ls'";
			break;
		case 40:
			id = "condition is nul";
			break;
		case 41:
			id = "illegal break";
			break;
		case 42:
			id = "illegal continue";
			break;
		case 43:
			id = "expected operator '%ls' instead of '%ls'";
			break;
		case 44:
			id = "divide by zero";
			break;
		case 45:
			id = "%ls.%ls can not covert to object";
			break;
		case 46:
			id = "can not found container '%ls'";
			break;
		case 47:
			id = "can not found property '%ls'";
			break;
		case 48:
			id = "can not found method '%ls'";
			break;
		case 49:
			id = "can not found const '%ls'";
			break;
		case 50:
			id = "can not direct assign value to object";
			break;
		case 51:
			id = "invalidate instruction";
			break;
		case 52:
			id = "expected number instead of '%ls'";
			break;
		case 53:
			id = "validate access index '%ls' out of array";
			break;
		case 54:
			id = "can not assign to %ls";
			break;
		case 55:
			id = "can not found '%ls' function";
			break;
		case 56:
			id = "'%ls' doesn't an array";
			break;
		case 57:
			id = "out of range of '%ls' array";
			break;
		case 58:
			id = "'%ls' operator can not support array calculate";
			break;
		case 59:
			id = "'%ls' function's %d argument can not be array";
			break;
		case 60:
			id = "'%ls' argument expected a container";
			break;
		case 61:
			id = "an attempt was made to reference property '%ls' of a non-object in SOM expression %ls";
			break;
		case 62:
			id = "function '%ls' is buildin";
			break;
		case 63:
			// Id 63 is only two %ls slots joined by a colon.
			id = "%ls : %ls";
			break;
			
		case 64:
			id = "Index value is out of bounds";
			break;
		case 65:
			id = "Incorrect number of parameters calling method '%ls'";
			break;
		case 66:
			id = "Argument mismatch in property or function argument";
			break;
		case 67:
			id = "Invalid enumerated value: %ls";
			break;
		case 68:
			id = "Invalid append operation: %ls cannot have a child element of %ls";
			break;
		case 69:
			id = "SOM expression breaked list when single result was expected";
			break;
		case 70:
			id = "'%ls' doesn't have property '%ls'";
			break;
		case 71:
			id = "Invalid node type : '%ls'";
			break;
		case 73:
			id = "Server does not permit";
			break;
		case 74:
			// Ids 74 to 80 hold weekday names starting with Sunday, and ids 81 to 92 hold month
			// names starting with January, so a zero-based weekday w is id 74 + w and a zero-based
			// month m is id 81 + m.
			id = "Sunday";
			break;
		case 75:
			id = "Monday";
			break;
		case 76:
			id = "Tuesday";
			break;
		case 77:
			id = "Wednesday";
			break;
		case 78:
			id = "Thursday";
			break;
		case 79:
			id = "Friday";
			break;
		case 80:
			id = "Saturday";
			break;
		case 81:
			id = "January";
			break;
		case 82:
			id = "February";
			break;
		case 83:
			id = "March";
			break;
		case 84:
			id = "April";
			break;
		case 85:
			id = "May";
			break;
		case 86:
			id = "June";
			break;
		case 87:
			id = "July";
			break;
		case 88:
			id = "August";
			break;
		case 89:
			id = "September";
			break;
		case 90:
			id = "October";
			break;
		case 91:
			id = "November";
			break;
		case 92:
			id = "December";
			break;
		case 93:
			id = "Today";
			break;
		case 94:
			id = "Message limit exceeded. Remaining %d validation errors not reported.";
			break;
		case 95:
			id = "%ls cannot be left blank. To ignore validations for %ls, click Ignore.";
			break;
		case 96:
			id = "%ls cannot be left blank.";
			break;
		case 97:
			id = "The value you entered for %ls is invalid. To ignore validations for %ls, click Ignore.";
			break;
		case 98:
			id = "The value you entered for %ls is invalid.";
			break;
		case 99:
			id = "Illegal value:cannot assign '%ls' to %ls.";
			break;
		case 100:
			id = "Script failed(language is %ls;context is %ls) script=%ls ";
			break;
		case 101:
			id = "Error:Invalid enumerated value:%ls";
			break;
		case 102:
			id = "At least one required field was empty.Please fill in the required fields(highlighted) before continuing.";
			break;
		case 103:
			id = "Invalid Barcode Value: %ls is an invalid value for barcodes of type %ls.";
			break;
		case 104:
			id = "Error:Argument mismatch in property or function argument.";
			break;
		default:
			id = "";
			break;
		}

		return id;
	}

	@Override
	public WStringArray showFileDialog(String title, String label, boolean bSave) {
		return null;
	}

	@Override
	public void release() {
	}

}
