package com.albelor.cloud.commons.util;

import com.albelor.bean.RequiredFieldColorConstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Helpers for the dialogs.
 */
public class ControlUtil {

	/**
	 * Marks the text fields as required: coloured COLOR_REQUIRED while empty and COLOR_UNREQUIRED
	 * once filled in.
	 */
	public static void setRequired(Control[] controls) {
		for (Control control : controls) {
			if (control instanceof Text) {
				final Text text = (Text) control;
				text.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						setRequiredColor(text);
					}
				});
				setRequiredColor(text);
			}
		}
	}

	private static void setRequiredColor(Text text) {
		text.setBackground("".equals(text.getText()) ? RequiredFieldColorConstant.COLOR_REQUIRED : RequiredFieldColorConstant.COLOR_UNREQUIRED);
	}

	/**
	 * A copy made by serializing the object, so it shares nothing with the original.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deepCopy(T object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
