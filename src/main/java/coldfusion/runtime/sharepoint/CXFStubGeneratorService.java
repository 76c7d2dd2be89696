package coldfusion.runtime.sharepoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;

/**
 * Generates the CXF client stubs of a saved WSDL with wsdl2java (JAXB databinding) and compiles
 * them with -parameters, so that the stub methods keep the WSDL's parameter names.
 */
public class CXFStubGeneratorService {

	private CXFStubGeneratorService() {
	}

	/**
	 * Leaves the compiled classes under outputdir in their package folders; the sources go to
	 * outputdir/src/serviceName. A wsdl2java or compile failure is thrown.
	 */
	public static void generateStubsFromLocalWsdl(String localWsdlPath, String outputdir, String serviceName)
			throws Exception {

		File sourceDir = new File(new File(outputdir, "src"), serviceName);
		sourceDir.mkdirs();
		new WSDLToJava(new String[] { "-d", sourceDir.getPath(), "-databinding", "jaxb",
				new File(localWsdlPath).toURI().toString() }).run(new ToolContext());

		List<String> args = new ArrayList<String>(List.of("-parameters", "-nowarn", "-proc:none", "-d", outputdir,
				"-classpath", System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(sourceDir.toPath())) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		if (ToolProvider.getSystemJavaCompiler().run(null, errors, errors, args.toArray(new String[0])) != 0) {
			throw new IOException("compiling the stubs of " + localWsdlPath + " failed: " + errors);
		}
	}
}
