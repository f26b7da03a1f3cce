/*
 * Installs and configures the server under a home directory, and is run from the command line with
 * optional -h, -u and -j overrides. main fills the @...@ placeholders of template files through
 * changeFile, writes a default jeebox-sante.properties only when none exists, then branches on the
 * operating system name. The Linux path rewrites launch scripts in place, marks bin entries
 * executable, removes .bat and .exe files and strips quotes from wrapper.conf. The Windows path
 * generates .bat scripts and an uninstall script, removes Linux artifacts, registers and starts
 * the service through wrapper.exe, and may run bundled library and certificate tools. Every step
 * reads the static settings declared at the top of the class.
 */
package zenvizo.clisante;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

@ClassVersion(date = { "08/04/2021", "05/11/2021", "04/02/2022", "18/08/2022" }, reason = {
		"launch CryptolibCPS-5.1.7.exe if cps3_pkcs11_w64.dll not found + remove ctx in config file",
		"generation automatique du numero d'instance (pour INSi)", "httpPort + httpsPort",
		"Modification de la generation du fichier jeebox-sante.properties pour prendre en compte les nouvelles proprietes INSI"
})
public class JeeboxSanteInstaller {

    // Installation root that every conf, bin and tmp path is built from. It starts as the
    // zenvizo.home system property and is replaced by the value after -h.
    static String zenvizoHome = System.getProperty("zenvizo.home");
    // Substituted for @ZENVIZO_USER@. It defaults to the account running the installer and is
    // overridden by -u.
    static String zenvizoUser = System.getProperty("user.name");
    // Substituted for @JAVA_HOME@. It defaults to the running JVM's home and is overridden by -j.
    static String javaHome = System.getProperty("java.home");

    static boolean mss = false;

    static boolean agent = false;

    // Fixed values substituted for @MAIN_CLASS@ and @JEEBOX_NAME@ in every template that
    // changeFile processes.
    static String mainClass = "zenvizo.clisante.SanteServer";
    static String jeeboxName = "Jeebox-Sante";

    // Lower-cased once so that main can test for the substring "windows"; for example "Windows 10"
    // becomes "windows 10".
    static String os = System.getProperty("os.name").toLowerCase();

    public static void main(String[] args) throws Exception {

        // Each flag consumes the next argument as its value. The i < args.length - 1 guard means a
        // trailing flag with no value is ignored, so {"-h", "/opt/z", "-u"} sets only the home.
        // Unrecognised arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) && i < args.length - 1) {
                zenvizoHome = args[++i];
            } else if ("-u".equals(args[i]) && i < args.length - 1) {
                zenvizoUser = args[++i];
            } else if ("-j".equals(args[i]) && i < args.length - 1) {
                javaHome = args[++i];
            }
        }

        System.err.println("zenvizo.home=[ " + zenvizoHome + " ]");

        // lecture des fichiers de configuration de jeebox en remplacant les symboles
        // @ZENVIZO_HOME@, @JAVA_HOME@, @ZENVIZO_USER@, @MAIN_CLASS@, @JEEBOX_NAME@
        File conf = new File(zenvizoHome + File.separator + "conf");

        // wrapper.conf must be produced here, before the platform step, because installLinux
        // rewrites it again and installWindows passes its path to wrapper.exe.
        File src = new File(conf, "wrapper-orig.conf");
        File dest = new File(conf, "wrapper.conf");
        changeFile(src, dest);

        // Generated only when absent, so a rerun keeps an edited file together with its serial
        // value and its random instance identifier.
        dest = new File(conf, "jeebox-sante.properties");
        if (!dest.exists()) {
            final String chapterLine = "# =============================================================================================";
            final String paragraphLine = "# ---------------------------------------------------------------------------------------------";
            // On genere jeebox-sante.properties avec le numero de serie et les
            // parametres des services INSi
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            PrintWriter pw = new PrintWriter(dest);
            pw.println(chapterLine);
            pw.println("# Fonctionnement de Jeebox Sante");
            pw.println(chapterLine);
            pw.println("# HTTP");
            pw.println("useHttp=true");
            pw.println("httpPort=8000");
            pw.println("");
            pw.println("# HTTPS");
            pw.println("useHttps=true");
            pw.println("httpsPort=8001");
            // The ${zenvizo.home} and ${/} placeholders are written literally. They use the same
            // syntax that parseSystemProperty expands.
            pw.println("keystore=${zenvizo.home}${/}conf${/}localhost.p12");
            pw.println("keypass=changeit");
            pw.println("");
            pw.println("# Activation / desactivation des traces");
            pw.println("debug=false");
            pw.println("log4j.debug=false");
            pw.println("log4j.verbose=false");
            pw.println(chapterLine);
            pw.println("");
            pw.println(chapterLine);
            pw.println("# Parametres pour les services INSI");
            pw.println(chapterLine);
            pw.println("# Numero de serie du logiciel");
            // The serial is derived from the install date formatted as yyyyMMdd, so installs on
            // different days get different serial values.
            pw.println("serial=" + Cipher.crypt("WL", "WL" + sdf.format(new Date())));
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# Informations d'accreditement du logiciel aupres du CNDA");
            pw.println(paragraphLine);
            pw.println("# Identifiant CNDA du logiciel");
            // A random UUID is written once per generated file, giving each installation its own
            // instance identifier.
            pw.println("insi.lpsInstance=" + UUID.randomUUID().toString());
            pw.println("# Type d'autorisation (test ou production) fourni par le CNDA");
            pw.println("insi.typeAutorisation=");
            pw.println("# Numero d'autorisation du logiciel, version pour Windows, fourni par le CNDA");
            pw.println("insi.numAutorisationWindows=");
            pw.println("# Numero d'autorisation du logiciel, version pour MacOS, fourni par le CNDA");
            pw.println("insi.numAutorisationMacOS=");
            pw.println("# Nom du LPS homologue (donne par l'editeur dans la procedure d'homologation)");
            pw.println("insi.lpsName=");
            pw.println("# Version du LPS homologue (donne par l'editeur dans la procedure d'homologation)");
            pw.println("insi.lpsVersion=");
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# Authentification par carte CPS");
            pw.println(paragraphLine);
            pw.println("# URL du serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.url=https://services-ps.ameli.fr/lps");
            pw.println("");
            pw.println("# Fichier truststore pour le serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.trustStoreFile=mytrustore.jks");
            pw.println("# Mot de passe du fichier truststore pour le serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.trustStorePass=changeit");
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# Authentification TLS Mutuelle");
            pw.println(paragraphLine);
            pw.println("# Mode AUTOMATIQUE");
            pw.println("# Fichier certificat client pour authentification TLS Mutuelle - mode auto");
            pw.println("insi.autoCertificateFile=");
            pw.println("# Mot de passe du fichier du certificat client pour authentification TLS Mutuelle - mode auto");
            pw.println("insi.autoCertificatePass=");
            pw.println("");
            pw.println("# Mode MANUEL");
            pw.println("# Fichier certificat client pour authentification TLS Mutuelle - mode manuel");
            pw.println("insi.manuCertificateFile=");
            pw.println("# Mot de passe du fichier du certificat client pour authentification TLS Mutuelle - mode manuel");
            pw.println("insi.manuCertificatePass=");
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# URL du serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println(paragraphLine);
            pw.println("insi.mutuel.url=https://services-ps-tlsm.ameli.fr/lps");
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# Fichier truststore pour le serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println(paragraphLine);
            pw.println("insi.mutuel.trustStoreFile=mytrustore-mutuel.jks");
            pw.println("# Mot de passe du fichier truststore pour le serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println("insi.mutuel.trustStorePass=changeit");
            pw.println("");
            pw.println(paragraphLine);
            pw.println("# Parametres pour les web services de traitement par lot");
            pw.println(paragraphLine);
            pw.println("# Duree de validite des identifiants de lot, en millisecondes (defaut : 1 heure, valeur mini = 1 heure)");
            pw.println("insi.idlot.timeout=3600000");
            pw.println("# Taille minimale d'un lot. Chiffre, car modifiable uniquement par l'editeur");
            // These two values are written as fixed opaque strings and, as the comments above them
            // state, are not meant to be edited as plain numbers.
            pw.println("insi.tailleMinLot=1881abe7030ef6656ef5411b634e2834");
            pw.println("# Taille maximale d'un lot. Chiffre, car modifiable uniquement par l'editeur");
            pw.println("insi.tailleMaxLot=fa40082e24d6042fa5c6cc432dbbece6");
            pw.println(chapterLine);
            pw.flush();
            pw.close();
        }

        // Any operating system whose name lacks "windows", including macOS, goes through
        // installLinux.
        if (os.contains("windows"))
            installWindows();
        else
            installLinux();
    }

    // Configures the Unix launch scripts in place. Each step's failure is reported on stderr
    // without stopping the install.
    private static void installLinux() {

        // configure launch scripts
        File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-sante");
        // A null destination makes changeFile write the result back over the script itself.
        changeFile(src, null);

        src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jbxd.sh");
        changeFile(src, null);

        // chmod 755 files in bin
        chmodPlusX(new File(zenvizoHome + File.separator + "bin"));

        // delete any windows file in bin directory
        File bin = new File(zenvizoHome + File.separator + "bin");

        String[] list = bin.list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // Selects Windows launchers and binaries by extension; they are not used by this
                // branch.
                if (name.endsWith(".bat") || name.endsWith(".exe"))
                    return true;
                return false;
            }

        });
        for (int i = 0; i < list.length; i++) {
            File f = new File(bin, list[i]);
            f.delete();
        }

        // remove any " from the wrapper.java.additional lines of wrapper.conf
        try {
            // Second pass over the wrapper.conf that main produced. For example,
            // wrapper.java.additional.1=-Dx="a b" becomes wrapper.java.additional.1=-Dx=a b, while
            // all other lines are copied unchanged.
            File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");
            // The temporary file goes to the system temp directory, so it is copied back rather
            // than renamed, since a rename can fail across file systems.
            File tmp = File.createTempFile("wrapper_", ".conf");
            PrintWriter out = new PrintWriter(tmp);

            BufferedReader br = new BufferedReader(new FileReader(configFile));

            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.startsWith("wrapper.java.additional"))
                    line = replace(line, "\"", "");
                out.println(line);
            }

            out.flush();
            out.close();
            br.close();

            FileUtility.CopyFile(tmp, configFile);
            tmp.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Prepares the Windows install. Its steps run in order: scripts, cleanup, uninstaller, service
    // install, service start, library installer, certificate. Any exception stops the remaining
    // steps and is only printed.
    private static void installWindows() {
        try {
            // Makes sure zenvizoHome/tmp exists before the service is installed.
            File tmpDir = new File(zenvizoHome + File.separator + "tmp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");

            // Each -orig.bat template is turned into its runnable .bat name. changeFile then
            // deletes the template once the copy succeeds.
            File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-orig.bat");
            File dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox.bat");
            changeFile(src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start.bat");
            changeFile(src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-status-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-status.bat");
            changeFile(src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop.bat");
            changeFile(src, dest);

            // delete any linux file in bin directory
            File bin = new File(zenvizoHome + File.separator + "bin");
            // Removes the Unix launcher and native wrapper directories, which this branch does not
            // use.
            File f = new File(bin, "wrapper");
            f.delete();
            f = new File(bin, "linux-i586");
            if (f.exists() && f.isDirectory())
                DeleteDirectory(f);
            f = new File(bin, "linux-x64");
            if (f.exists() && f.isDirectory())
                DeleteDirectory(f);
            f = new File(bin, "jbxd.sh");
            f.delete();
            f = new File(bin, "jeebox-sante");
            f.delete();

            StringBuilder sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("uninstall.bat");
            // Writes an uninstaller that asks for confirmation and proceeds only on o or O. It
            // then removes the service with wrapper.exe -r against the same wrapper.conf and
            // deletes the whole home directory. The absolute paths known at this point are written
            // literally into the script.
            PrintWriter out = new PrintWriter(sb.toString());
            out.println("@echo off");
            out.println(
                    "echo Attention ! Cette operation va desinstaller Jeebox Sante de votre ordinateur");
            out.println("echo et supprimer completement le repertoire \"" + zenvizoHome + "\".");
            out.println("echo:");
            out.println("echo Ceci ne peut pas etre annuler.");
            out.println("echo:");
            out.println("set /p id=\"Voulez-vous continuer ? (O/N) \"");
            out.println("");
            out.println("if not \"%id%\" == \"o\" if not \"%id%\" == \"O\" goto exit");
            out.println("echo:");
            out.println("\"" + zenvizoHome + File.separatorChar + "bin" + File.separatorChar
                    + "wrapper.exe\" -r \"" + configFile.getAbsolutePath() + "\"");
            out.println("");
            out.println("rd /s /q \"" + zenvizoHome + "\"");
            out.println(":exit");
            out.println("");
            out.flush();
            out.close();

            // installation du service windows (install puis start)
            sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("wrapper.exe");
            String wra = sb.toString();
            // The same three-element argument array is reused for both service commands; only the
            // option in cmd[1] changes, from -i (install) to -t (start).
            String[] cmd = new String[3];

            cmd[0] = wra;
            cmd[1] = "-i";
            cmd[2] = configFile.getAbsolutePath();

            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line = null;
            // Only standard output is drained before waitFor, and each line is echoed to stderr.
            // The exit code is printed but does not change the flow.
            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }
            p.waitFor();
            System.err.println("Install service exit code : " + p.exitValue());

            // Start jeebox service
            cmd[1] = "-t";
            p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }
            p.waitFor();
            System.err.println("Start service exit code : " + p.exitValue());

            // Installing cryptolib cps
            File cryptolibDll = new File("C:\\Windows\\System32\\cps3_pkcs11_w64.dll");
            if (!cryptolibDll.exists()) {
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                sb.append(File.separatorChar).append("CryptolibCPS-5.1.7.exe");
                File cryptoLibs = new File(sb.toString());
                if (cryptoLibs.exists()) {
                    p = Runtime.getRuntime().exec(new String[] { cryptoLibs.getAbsolutePath() });
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();
                    System.err.println("Install service exit code : " + p.exitValue());
                }
            }

            // Installing root-ca using utility mkcert.exe, then generating the
            // 'localhost' certificate
            sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("localhost.p12");
            String p12 = sb.toString();
            File p12File = new File(p12);
            // localhost.p12 is the same keystore that the generated properties reference. The tool
            // is run only when that keystore is missing, so existing certificates are kept on
            // reinstall.
            if (!p12File.exists()) {
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                sb.append(File.separatorChar).append("mkcert-v1.4.3-windows-amd64.exe");
                File mkcert = new File(sb.toString());
                if (mkcert.exists()) {
                    // -install runs first so the local root authority exists before the second
                    // call signs the localhost certificate into the PKCS#12 file.
                    p = Runtime.getRuntime().exec(new String[] { mkcert.getAbsolutePath(), "-install" });
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();
                    System.err.println("Install mkcert exit code : " + p.exitValue());

                    p = Runtime.getRuntime()
                            .exec(new String[] { mkcert.getAbsolutePath(), "-pkcs12", "-p12-file", p12, "localhost" });
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();
                    System.err.println("Generating 'localhost' certificate using mkcert exit code : " + p.exitValue());

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Remplace ${/} par le separateur de fichiers et les symboles ${xxx} par la
     * valeur de la propriete Java nommee xxx. Les symboles dont la propriete n'est
     * pas definie sont laisses tels quels.
     */
    @SuppressWarnings("unused")
    private static String parseSystemProperty(String src) {
        if (src == null)
            return null;
        int a;
        while ((a = src.indexOf("${/}")) >= 0) {
            src = src.substring(0, a) + File.separator + src.substring(a + 4);
        }
        a = 0;
        while ((a = src.indexOf("${", a)) >= 0) {
            int b;
            if ((b = src.indexOf("}", a + 2)) >= 0) {
                String s = src.substring(a + 2, b);
                String p = System.getProperty(s);
                if (p != null)
                    src = src.substring(0, a) + p + src.substring(b + 1);
                else
                    a += 2;
            } else {
                a += 2;
            }
        }
        return src;
    }

    /**
     * Lit un fichier texte et remplace les symboles @ZENVIZO_HOME@,
     * @ZENVIZO_HOME_SLASH@, @JAVA_HOME@, @ZENVIZO_USER@, @MAIN_CLASS@ et
     * @JEEBOX_NAME@ par les valeurs statiques contenues dans cette classe. Ecris le
     * resultat dans un fichier temporaire cree dans zenvizoHome (jbxsante_xxx.tmp),
     * puis le renomme en dest, ou en src si dest est null.
     */
    private static void changeFile(File src, File dest) {
        // The temporary file is always removed in finally. If the rename already moved it, the
        // exists check prevents a spurious delete.
        File tmp = null;
        try {
            // The temporary file is created in zenvizoHome, next to the configured files, rather
            // than in the system temp directory.
            tmp = File.createTempFile("jbxsante_", ".tmp", new File(zenvizoHome));
            PrintWriter out = new PrintWriter(tmp);
            LineNumberReader reader = new LineNumberReader(new FileReader(src));

            String line;
            while ((line = reader.readLine()) != null) {
                // Substitutions run in this fixed order on each line. @ZENVIZO_HOME_SLASH@ gets
                // the home with backslashes turned into forward slashes, so C:\zv becomes C:/zv
                // for files that need forward slashes.
                line = replace(line, "@ZENVIZO_HOME@", zenvizoHome);
                // replaceAll treats the token as a regular expression and the home as a
                // replacement string; the token contains no metacharacters.
                line = line.replaceAll("@ZENVIZO_HOME_SLASH@", zenvizoHome.replace('\\', '/'));
                line = replace(line, "@JAVA_HOME@", javaHome);
                line = replace(line, "@ZENVIZO_USER@", zenvizoUser);
                line = replace(line, "@MAIN_CLASS@", mainClass);
                line = replace(line, "@JEEBOX_NAME@", jeeboxName);
                out.println(line);
            }
            reader.close();
            out.flush();
            out.close();

            // A null dest means the result overwrites src in place.
            File end = (dest == null ? src : dest);
            boolean b = tmp.renameTo(end);
            System.err.println("renaming file " + tmp.getAbsolutePath() + " to " + end.getAbsolutePath() + " = " + b);
            // If the rename fails, a copy is tried, and it counts as success when CopyFile returns
            // a non-null value.
            if (!b)
                b = FileUtility.CopyFile(tmp, end) != null;
            // The template is deleted only when a separate destination was written successfully,
            // so an in-place rewrite never deletes its own result.
            if (dest != null && b)
                src.delete();

            System.err.println("file '" + src.getName() + "' configured in '" + end.getAbsolutePath() + "'");
        } catch (Exception e) {
            System.err.println("Error setting up file " + src.getAbsolutePath());
            e.printStackTrace();
        } finally {
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Remplace les occurences de oldAtom par newAtom dans la chaine de caracteres
     * src.
     */
    private static String replace(String src, String oldAtom, String newAtom) {
        // Works by repeated substring splicing and returns a new string, leaving the input
        // unchanged.
        if (src == null)
            return null;
        int pos = 0;
        // The search resumes after the inserted text, so a replacement that contains oldAtom is
        // not replaced again. For example, replace("a@X@b@X@", "@X@", "1") finds index 1 and gives
        // "a1b@X@" with pos 2, then finds index 3 and gives "a1b1", then stops.
        while ((pos = src.indexOf(oldAtom, pos)) >= 0) {
            src = src.substring(0, pos) + newAtom + src.substring(pos + oldAtom.length());
            pos += newAtom.length();
        }
        return src;
    }

    /**
     * lance chmod 755 sur les fichiers du repertoire dir, sauf les fichiers .csv,
     * .ini, .hab, .lec, .jar et .jnilib
     */
    private static void chmodPlusX(File dir) {
        try {
            // Every entry that does not match the excluded extensions is selected, including
            // subdirectories. For example, from jbxd.sh and lib.jar only jbxd.sh is changed.
            String[] bin = dir.list(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    if (name.endsWith(".csv") || name.endsWith(".ini") || name.endsWith(".hab") || name.endsWith(".lec")
                            || name.endsWith(".jar") || name.endsWith(".jnilib"))
                        return false;
                    return true;
                }
            });

            // A null listing, from a missing or unreadable directory, ends the loop without error.
            for (int i = 0; bin != null && i < bin.length; i++) {
                String[] argv = new String[3];
                argv[0] = "chmod";
                argv[1] = "755";
                argv[2] = dir.getAbsolutePath() + File.separator + bin[i];

                // Each entry gets its own chmod process and is waited for before the next one
                // starts. Exit codes are not checked, and any exception stops the loop for the
                // remaining entries.
                Process p = Runtime.getRuntime().exec(argv);
                p.waitFor();
            }
        } catch (Throwable t) {
            System.err.println("Error chmod +x files in directory " + dir.getAbsolutePath());
            t.printStackTrace();
        }
    }

    // Deletes depth first, because File.delete does not remove a directory that still has entries.
    private static void DeleteDirectory(File dir) {
        String[] list = dir.list();
        // A null listing means the path is not a readable directory, so nothing is deleted.
        if (list == null)
            return;
        for (int i = 0; i < list.length; i++) {
            File f = new File(dir, list[i]);
            if (f.isDirectory())
                DeleteDirectory(f);
            else
                f.delete();
        }
        // Runs after the children are removed. If any child could not be deleted, this call leaves
        // the directory in place.
        dir.delete();
    }

}
