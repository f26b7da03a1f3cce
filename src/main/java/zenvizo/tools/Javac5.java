/*
 * Compiles one Java source file at a time through the platform's JavaCompiler, using an option
 * array built from system properties and constructor flags. Each constructor fills `parameters`
 * with "-classpath" in slot 0 and the class path in slot 1, leaves unused slots null, and then
 * calls buildCompiler to get a compiler and a standard file manager. The setters edit that array
 * through setParameter, while cd and list keep a working directory that compile uses to resolve
 * relative names. compile writes the compiler's messages into the shared `out` buffer through
 * `pw`, and parseOutput then splits that text into the parsed, wrote and errors lists, which the
 * getters return until the next compile.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import zenvizo.util.ClassVersion;

@ClassVersion(date = {"15/11/2013", "08/03/2019", "26/04/2019"}, reason = {"getCompiler() + checkURLClassPath()",
			  "If no compiler an Exception is thrown with an explanatory message.",
			  "Added -proc:none ro supress the warning Note: CAL10NAnnotationProcessor 0.8.1 initialized, from annotation processor."})
public class Javac5 {

	// Stays null if neither the system lookup nor the JNLP fallback in buildCompiler yields a
	// compiler.
	JavaCompiler compiler;

	// Null after a failed buildCompiler; compile then throws IllegalArgumentException instead of
	// compiling.
	StandardJavaFileManager fileManager;

	// Receives everything the compiler prints through pw; compile resets it before each run and
	// parseOutput reads it afterwards.
	ByteArrayOutputStream out;

	// Prefix for relative source names, kept ending with a separator; "./" stands for the process
	// directory.
	String path = "./";

	// Slot 1 must always hold the class path, because compile reads and rewrites parameters[1]
	// directly; null slots are dropped before the compiler sees the list.
	String[] parameters;

	boolean veryVerbose = false;

	boolean verbose;

	PrintWriter pw;


	// Message lines from the last compile: "Note" lines are kept as they are, and every other
	// non-bracketed line is prefixed with "Error: ".
	ArrayList errors = new ArrayList();

	ArrayList wrote = new ArrayList();

	ArrayList parsed = new ArrayList();

	// Never changed by the shown code, so getCompilerVersion always returns 5.
	int compilerVersion = 5;

	// When non-null, compile appends "-target" and this value after all other options, for every
	// call.
	String targetVersion;

	// When non-null, compile passes it to the task instead of fileManager.
	JavaFileManager javaFileManager;

	// Set from the DEBUG_CACHE property; adds "-g" in the flag constructors and forces veryVerbose
	// on at each compile.
	boolean debug;

	// Rewrites the class path in slot 1 before every compile.
	CheckJnlpCache checkJnlpCache = new CheckJnlpCache();

	// Sizes the array at 5, or 7 when SOURCEPATH is set, but fills only 2 or 4 slots, so trailing
	// nulls remain; setParameter keeps the last of them at the end.
	public Javac5()
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));

		int i = 0;
		int nbOpt = 5;

		String srcp = System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt = nbOpt + 2;

		out = new ByteArrayOutputStream(32768);
		pw = new PrintWriter(out);
		parameters = new String[nbOpt];

		parameters[i++] = "-classpath";
		parameters[i++] = System.getProperty("java.class.path");

		if (srcp != null)
		{
			parameters[i++] = "-sourcepath";
			parameters[i++] = srcp;
		}

		buildCompiler();
	}

	// Fills options in a fixed order: class path, deprecation, source path, destination, verbose,
	// "-proc:none", then "-g". Three base slots are always used, so two nulls always trail; e.g.
	// verbose and deprecation with no properties gives size 7 and slots 5 and 6 null.
	public Javac5(boolean verbose, boolean deprecation) throws IOException
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));

		this.verbose = verbose;

		int i = 0;
		int nbOpt = 5;

		if (verbose) ++nbOpt;
		if (deprecation) ++nbOpt;
		if (debug) ++nbOpt;

		String srcp = System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt = nbOpt + 2;

		String destp = System.getProperty("DESTDIR");
		if (destp != null) nbOpt = nbOpt + 2;

		parameters = new String[nbOpt];

		out = new ByteArrayOutputStream(32768);
		parameters = new String[nbOpt];
		parameters[i++] = "-classpath";
		parameters[i++] = System.getProperty("java.class.path");
		pw = new PrintWriter(out);
		if (deprecation)
		{
			parameters[i++] = "-deprecation";
		}

		if (srcp != null)
		{
			parameters[i++] = "-sourcepath";
			parameters[i++] = srcp;
		}

		if (destp != null)
		{
			parameters[i++] = "-d";
			parameters[i++] = destp;
		}

		if (verbose)
		{
			parameters[i++] = "-verbose";
		}

		parameters[i++] = "-proc:none";	//	no annotation processing, avoids the processor's initialization note

		if (debug)
		{
			parameters[i++] = "-g";
		}

		buildCompiler();
	}


	// Unlike the other flag constructor, it adds no "-proc:none" and appends classPath after
	// java.class.path, so three of the five base slots stay null.
	public Javac5(boolean verbose, boolean deprecation, String classPath) throws IOException
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));

		this.verbose = verbose;

		int i = 0;
		int nbOpt = 5;

		if (verbose) ++nbOpt;
		if (deprecation) ++nbOpt;
		if (debug) ++nbOpt;

		String srcp = System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt = nbOpt + 2;
		else System.err.println("WARNING: $SOURCEPATH no defined !!!");

		String destp = System.getProperty("DESTDIR");
		if (destp != null) nbOpt = nbOpt + 2;
		else System.err.println("WARNING: $DESTDIR no defined !!!");

		parameters = new String[nbOpt];

		out = new ByteArrayOutputStream(32768);
		pw = new PrintWriter(out);
		parameters = new String[nbOpt];
		parameters[i++] = "-classpath";
		parameters[i++] = System.getProperty("java.class.path") + File.pathSeparator + classPath;

		if (verbose)
		{
			parameters[i++] = "-verbose";
		}

		if (deprecation)
		{
			parameters[i++] = "-deprecation";
		}

		if (srcp != null)
		{
			parameters[i++] = "-sourcepath";
			parameters[i++] = srcp;
		}

		if (destp != null)
		{
			parameters[i++] = "-d";
			parameters[i++] = destp;
		}

		if (debug)
		{
			parameters[i++] = "-g";
		}

		buildCompiler();
	}

	// Any failure, including a missing compiler outside JNLP, is only logged with the current
	// state, leaving fileManager null so that compile reports the missing compiler.
	private void buildCompiler()
	{
		try
		{
			compiler = ToolProvider.getSystemJavaCompiler();

			if (JnlpTools.isJnlpEnvironment() && compiler == null)
			{
				ClassLoader loader = Javac5.class.getClassLoader();
				// Loads the javac implementation by name through this class's loader, for JNLP
				// runs where the system lookup returns null.
				Class<JavaCompiler> cls = (Class<JavaCompiler>) loader.loadClass("com.sun.tools.javac.api.JavacTool");
				compiler = (JavaCompiler) cls.asSubclass(JavaCompiler.class).getDeclaredConstructor().newInstance();
			}

			// Source files are decoded as ISO-8859-1.
			fileManager = compiler.getStandardFileManager(null, Locale.getDefault(), Charset.forName("ISO-8859-1"));
		}
		catch (Throwable t)
		{
			System.err.println("JAVAC5: " + t.toString());
			t.printStackTrace();
			System.err.println("\tjava.class.path=" + System.getProperty("java.class.path"));
			System.err.println("\tcompiler=" + compiler);
			System.err.println("\tfileManager=" + fileManager);
			System.err.println("\tjavaFileManager=" + javaFileManager);

			if (parameters != null)
				for (int i = 0; i < parameters.length; i++)
					System.err.println("\tparameters[" + i + "]=" + parameters[i]);
		}
	}

	public int getCompilerVersion()
	{
		return compilerVersion;
	}

	public void setVerbose(boolean b)
	{
		setParameter("-verbose", null, false, b);
	}

	public void setTargetVersion(String val)
	{
		targetVersion = val;
	}

	public String getTargetVersion()
	{
		return targetVersion;
	}

	public void setNowarn(boolean b)
	{
		setParameter("-nowarn", null, false, b);
	}

	public void setDeprecation(boolean b)
	{
		setParameter("-deprecation", null, false, b);
	}

	// A path starting with the separator is appended to java.class.path, e.g. ":lib/a.jar" becomes
	// "<java.class.path>:lib/a.jar"; null restores java.class.path alone.
	public void setClassPath(String path)
	{
		if (path != null && path.startsWith(File.pathSeparator))
		{
			path = System.getProperty("java.class.path") + path;
		}

		setParameter("-classpath", path != null ? path : System.getProperty("java.class.path"), true, true);
	}

	public void setSourcePath(String path)
	{
		// A null path removes "-sourcepath" and its value instead of storing null.
		setParameter("-sourcepath", path, true, path != null);
	}

	public void setDestinationPath(String path)
	{
		setParameter("-d", path, true, path != null);
	}

	/**
	 * Adds, updates or removes an option; the last entry of the array always stays last.
	 */
	void setParameter(String label, String value, boolean twoParam, boolean state)
	{
		String[] newparam;
		int i, j;
		boolean found;

		if (state)
		{
			// The search stops before the last slot, so the entry kept last is never matched or
			// replaced.
			for (i = 0, found = false; i < parameters.length - 1; i++)
				if ((parameters[i] != null) && parameters[i].equals(label))
				{
					found = true;
					break;
				}

			if (! found)
			{
				// New options go just before the old last entry, e.g. adding "-nowarn" to
				// [-classpath, cp, null] gives [-classpath, cp, -nowarn, null]; a label that is
				// already present only gets its value replaced.
				if (twoParam) newparam = new String[parameters.length + 2];
				else newparam = new String[parameters.length + 1];
				for (j = 0; j < parameters.length - 1; j++)
					newparam[j] = parameters[j];
				if (twoParam)
				{
					newparam[newparam.length - 3] = label;
					newparam[newparam.length - 2] = value;
				}
				else newparam[newparam.length - 2] = label;
				newparam[newparam.length - 1] = parameters[parameters.length - 1];
				parameters = newparam;
			}
			else
			{
				if (twoParam) parameters[i + 1] = value;
			}
		}
		else
		{
			for (i = 0, found = false; i < (parameters.length - 1); i++)
				if ((parameters[i] != null) && parameters[i].equals(label))
				{
					found = true;
					break;
				}

			if (found)
			{
				if (twoParam) newparam = new String[parameters.length -2];
				else newparam = new String[parameters.length - 1];
				j = 0;
				// Skips the label and, for two-part options, the value after it; every other
				// entry, nulls included, is copied in order.
				for (i = 0; i < (parameters.length - 1); i++)
				{
					if ((parameters[i] != null) && parameters[i].equals(label))
					{
						if (twoParam) i++;
					}
					else newparam[j++] = parameters[i];
				}

				newparam[newparam.length - 1] = parameters[parameters.length - 1];
				parameters = newparam;
			}
		}
	}

	public boolean compile(String name) throws java.io.IOException
	{
		// Without restore, the rewritten class path stays in slot 1 for later calls.
		return compile(name, null, false);
	}

	public boolean compile(String name, String classPath) throws java.io.IOException
	{
		// Slot 1 is put back to its value from before the call, so the extra class path applies to
		// this compile only.
		return compile(name, classPath, true);
	}

	private boolean compile(String name, String classPath, boolean restore) throws java.io.IOException
	{
		StringBuffer toComp = null;

		if (debug)
			veryVerbose = true;

		name = name.replace('/', File.separatorChar);

		File file = new File(name);
		// Absolute names are used as given; relative ones get the working-directory prefix and
		// ".java" if missing, e.g. path "src/" and "a/B" give "src/a/B.java".
		if (file.isAbsolute())
		{
			toComp = new StringBuffer(name);
		}
		else
		{
			toComp = new StringBuffer();
			if (path != null) toComp.append(path);
			toComp.append(name);
			if (! toComp.toString().endsWith(".java")) toComp.append(".java");
		}

		out.reset();
		String oldClassPath = parameters[1];

		if (classPath != null && ! classPath.equals(""))
		{
			// An empty extra class path is ignored rather than adding a bare separator.
			parameters[1] = oldClassPath + File.pathSeparator + classPath;
		}

		parameters[1] = checkJnlpCache.checkURLClassPath(parameters[1]);

		parameters[1] = parameters[1].replace('/', File.separatorChar);

		if (veryVerbose)
		{
			System.out.println("Javac5.compile: VeryVerbose");
			for (int i = 0; i < parameters.length; i++)
				System.out.println("Javac5.compile: parameters[" + i +"]=" + parameters[i]);
		}

		File javaFile = new File(toComp.toString());
		Iterable fileObjects = null;
		if (fileManager != null)
		{
			fileObjects = fileManager.getJavaFileObjects(javaFile);

			//	Add the -target to the parameters.

			List plist = new ArrayList();

			// Null slots left by the constructors are dropped here, so the compiler only receives
			// filled options.
			for (int i = 0; i < parameters.length; i++)
				if (parameters[i] != null) plist.add(parameters[i]);

			if (targetVersion != null)
			{
				plist.add("-target");
				plist.add(targetVersion);
			}

			//	Run the compilation.

			boolean ret;

			try
			{
				if (javaFileManager != null)
				{
					// The task's output goes to pw, which is why parseOutput can read the messages
					// from out.
					ret = compiler.getTask(pw, javaFileManager, null, plist, null, fileObjects).call();
				}
				else
				{
					ret = compiler.getTask(pw, fileManager, null, plist, null, fileObjects).call();
				}
			}
			catch (Throwable t)
			{
				// Any failure inside the compiler call reaches the caller as an IOException, with
				// the class path restored and the file manager closed by the finally block.
				throw new java.io.IOException(t);
			}
			finally
			{
				if (restore) parameters[1] = oldClassPath;
				fileManager.close();
			}

			parseOutput();

			return ret;
		}
		else
			throw new IllegalArgumentException("Compiler missing, jdk is mandatory for compiling!");
	}

	public void setVeryVerbose(boolean b)
	{
		veryVerbose = b;
	}

	public void toggleVeryVerbose()
	{
		veryVerbose = ! veryVerbose;
	}

	// Leading "/" is taken from the process directory, and other names are relative to the current
	// path. ".." entries are collapsed, e.g. "src/a/../b/" becomes "src/b/". A ".." at the start
	// is kept, and an emptied result becomes "./". An unknown directory leaves path unchanged and
	// returns false.
	public boolean cd(String where)
	{
		if (where.equals("."))
		{
			path = new String(where.replace('/', File.separatorChar) + File.separator);
		}
		else
		{
			//	Construct the newPath.

			String oldPath = path;
			String newPath;
			if (where.startsWith("/"))
			{
				newPath = where.substring(1);
			}
			else
			{
				if (getCwd().equals("./"))
				{
					newPath = where;
				}
				else
				{
					newPath = path + where;
				}
			}

			path = new String(newPath.replace('/', File.separatorChar) + File.separator);

			File fileName = new File(System.getProperty("user.dir") + File.separator + path);
			if (fileName.isDirectory())
			{
				//	Parse it for "/.." entries and manage them.

				ArrayList dir = new ArrayList();
				StringTokenizer tk = new StringTokenizer(path.replace(File.separatorChar, '/'), "/", false);
				while (tk.hasMoreTokens()) dir.add(tk.nextToken());
				// After each removal the scan restarts from the beginning, so chains such as
				// "a/b/../../" fully collapse.
				for (int i = 0; i < dir.size(); i++)
					if (dir.get(i).equals("..") && i > 0)
					{
						dir.remove(i-1);
						dir.remove(i-1);
						i = 0;
					}

				//	Reformat newPath.

				newPath = "";
				for (int i = 0; i < dir.size(); i++)
					newPath = newPath + (String)dir.get(i) + "/";
				if (newPath.equals("")) newPath = "./";
				path = new String(newPath.replace('/', File.separatorChar));
			}
			else
			{
				System.out.println(where + ": no such directory");
				path = oldPath;
				return false;
			}
		}

		return true;
	}

	// Lists the working directory relative to the process directory, sorted by name; with
	// withDirs, subdirectories checked under user.dir are returned along with .java files.
	public String[] list(boolean withDirs)
	{
		File dir = new File(path.replace(File.separatorChar, '/'));

		if (withDirs)
		{
			String[] d = dir.list(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					if (name.endsWith(".java")) return true;

					File fileName = new File(System.getProperty("user.dir") + File.separator + path + name);
					if (fileName.isDirectory()) return true;

					return false;
				}
			});

			Arrays.sort(d);
			return d;
		}
		else
		{
			String[] d = dir.list(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					if (name.endsWith(".java")) return true;
					return false;
				}
			});

			Arrays.sort(d);
			return d;
		}
	}

	public String getCwd()
	{
		// Same path with '/' separators, e.g. "src/b/".
		return path.replace(File.separatorChar, '/');
	}

	/**
	 * Splits the compiler output into parsed files, written files and messages.
	 */
	void parseOutput()
	{
		errors.clear();
		wrote.clear();
		parsed.clear();

		// Messages are cleared first, so an empty buffer leaves all three lists empty.
		int len = out.size();
		if (len == 0) return ;

		int k = 0;

		try
		{
			BufferedReader in = new BufferedReader(new StringReader(out.toString("ISO-8859-1")));

			for (String line = null; (line = in.readLine()) != null; )
			{
				if (line.startsWith("["))
				{
					if (line.startsWith("[parsing started"))
					{
						// The prefix is 16 characters, so "[parsing started X]" yields " X" with
						// its leading space and without the closing bracket.
						parsed.add(line.substring(16, line.length() - 1));
					}
					else if (line.startsWith("[wrote"))
					{
						// "[wrote X]" yields "wrote X"; other bracketed lines, such as verbose
						// loading messages, are ignored.
						wrote.add(line.substring(1, line.length() - 1));
					}
				}
				else
				{
					if (line.startsWith("Note"))
					{
						errors.add(line);
					}
					else
					{
						// Blank lines also fall here and become "Error: " entries.
						errors.add("Error: " + line);
					}
				}
			}
		}
		catch (IOException e) {}
	}

	// Returns the live list, which the next compile clears and refills.
	public ArrayList getWroteFiles()
	{
		return wrote;
	}

	public ArrayList getParsedFiles()
	{
		return parsed;
	}

	public String[] getErrors()
	{
		// Returns a fresh array copied from the list.
		return (String[]) errors.toArray(new String[0]);
	}


}


//	end of Javac5.java
