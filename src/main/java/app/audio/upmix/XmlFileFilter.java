package app.audio.upmix;

import java.io.File;

import functions.UnaryFunction;
import kotlinjvm.KotlinIntrinsics;
import kotlinjvm.LambdaBase;
import text.StringUtils;

/**
 * Accepts only non-directory files whose name ends in ".xml"; a directory named "x.xml" is
 * rejected.
 */
public final class XmlFileFilter extends LambdaBase implements UnaryFunction {

	public static final XmlFileFilter INSTANCE = new XmlFileFilter();

	public XmlFileFilter() {
		super(1);
	}

	@Override
	public Object accept(Object obj) {
		File file = (File) obj;
		KotlinIntrinsics.checkNotNullParameter(file, "it");
		return !file.isDirectory() && StringUtils.endsWith(file.getName(), ".xml");
	}
}
