package jp.veltaria.api.util;

import java.io.File;
import java.text.Normalizer;

public class FileNameUtils {

	private FileNameUtils() {
	}

	// the file name in Unicode NFC (macOS file systems give NFD names)
	public static String getNormalizedName(File file) {
		return Normalizer.normalize(file.getName(), Normalizer.Form.NFC);
	}

	// "a.xlsx", "pdf" -> "a.pdf"
	public static String replaceFileExtension(String name, String ext) {
		int dot = name.lastIndexOf('.');
		return (dot < 0 ? name : name.substring(0, dot)) + "." + ext;
	}
}
