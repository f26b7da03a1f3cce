package zenvizo.clisante;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeeboxSanteInstallerTest {
	@TempDir
	File home;

	private File write(String name, String content) throws Exception {
		File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	@Test
	void configuresAClientFolder() throws Exception {
		write("conf/wrapper-orig.conf", "wrapper.java.command=@JAVA_HOME@/bin/java\nwrapper.java.mainclass=@MAIN_CLASS@\n"
				+ "wrapper.java.additional.1=\"-Dzenvizo.home=@ZENVIZO_HOME@\"\nwrapper.ntservice.name=@JEEBOX_NAME@\n");
		File script = write("bin/jeebox-sante", "#!/bin/sh\nHOME_DIR=@ZENVIZO_HOME@\nRUN_AS=@ZENVIZO_USER@\n");
		write("bin/jbxd.sh", "#!/bin/sh\ncd @ZENVIZO_HOME@\n");
		write("bin/jeebox.bat", "rem");
		JeeboxSanteInstaller.main(new String[] { "-h", home.getPath(), "-u", "jbx", "-j", "/opt/jdk" });
		assertEquals("wrapper.java.command=/opt/jdk/bin/java\nwrapper.java.mainclass=zenvizo.clisante.SanteServer\n"
				+ "wrapper.java.additional.1=-Dzenvizo.home=" + home.getPath() + "\nwrapper.ntservice.name=Jeebox-Sante\n",
				Files.readString(new File(home, "conf/wrapper.conf").toPath()));
		assertFalse(new File(home, "conf/wrapper-orig.conf").exists());
		assertEquals("#!/bin/sh\nHOME_DIR=" + home.getPath() + "\nRUN_AS=jbx\n", Files.readString(script.toPath()));
		assertTrue(script.canExecute());
		assertFalse(new File(home, "bin/jeebox.bat").exists());
		assertTrue(Files.readString(new File(home, "conf/jeebox-sante.properties").toPath()).contains("httpsPort=8001"));
	}
}
