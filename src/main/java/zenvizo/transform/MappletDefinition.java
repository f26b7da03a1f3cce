package zenvizo.transform;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * This class contains information about a mapplet to save: it's a bag for mapplet properties.
 */
@ClassVersion(date={"04/01/2018", "20/04/2022"}, reason={"shared mapplets", "Simplification, nettoyage des sources"})
public class MappletDefinition implements Serializable
{
	/** version tracker */
	static final long serialVersionUID=-4612255333370246609L;

	/** Category of a mapplet */
	public static final int CATEGORY=-2;
	/** Undefined mapplet */
	public static final int UNDEFINED=-1;
	/** an user defined mapplet, not supplied by the system */
	public static final int USERDEF=0;
	/** a system mapplet */
	public static final int SYSTEM=1;

	int          			 category;				// 1=system mapplet, 0 = user defined mapplet, -1 = undefined 
	String					 key;					// full key id of the mapplet
	String					 name; 					// name of the method in the mapplet (needs to be unique across the package)
	String					 className;				// name of the class that contains the mapplets
	String					 packageName;			// package name of the mapplet class
	String					 signature;				// Signature of method
	String					 desc;					// description of the mapplet
	String					 srcCode;				// Java Source of method
	int					     mappletType;			// 0 = custom mapplet ; 1=system mapplet
	String[]                 inputNames;			// Input names of mapplets
	String[]				 inputClasses;			// Input types for method
	String[]				 outputClasses;			// Output types for method
	String[]				 outputNames;			// Output names for method
	String[]				 imports;				// Imports for class
	String[]				 metaParam;				// Meta param  for class
	String[]				 classVarNames;			// class variable declarations (names)
	String[]				 classVarClasses;		// class variable declarations (type)
	int[]					 derivativeParamsCount;	// number of parameters + the new extra boolean input in derivative mapplet
	int[]					 derivativeOutputCount;	// number of parameters of derivative mappler + the new extra boolean output parameter
    String					 derivativeName;		// the name of the associated derivative mapplet
	byte[]					 mappletClassContent;	// if the mapplet is compiled, the class content
	boolean					 isIterative;			// a mapplet with only one output can be iterative and 0->N
	
	
	/**
	 * Configure the mapplet category
	 * @param val category value either MappletDefinition.SYSTEM or MappletDefinition.USERDEF
	 */
	public void setCategory(int val)
	{
		this.category=val;
	}
	
	/**
	 * Return the category of the mapplet either MappletDefinition.SYSTEM or MappletDefinition.USERDEF
	 * @return the category of the mapplet
	 */
	public int getCategory()
	{
		return category;
	}
	
	// String setters store a new String copy of a non-null value and store null as null. Array
	// setters below keep the caller's array itself, so later changes to that array show through.
	public void setKey(String v)
	{
		if (v!=null)
		{
			this.key=new String(v);
		}
		else
		{
			this.key=null;
		}
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void setName(String v)
	{
		if (v!=null)
		{
			this.name=new String(v);
		}
		else
		{
			this.name=null;
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	
	public void setDerivativeName(String v)
	{
		if (v!=null)
		{
			this.derivativeName=new String(v);
		}
		else
		{
			this.derivativeName=null;
		}
	}

	
	public String getDerivativeName()
	{
		return this.derivativeName;
	}
	
	
	public void setDerivativeParamsCount(int[] res)
	{
		this.derivativeParamsCount=res;
	}
	
	public int[] getDerivativeParamsCount()
	{
		return this.derivativeParamsCount;
	}
	
	
	public void setDerivativeOutputCount(int[] res)
	{
		this.derivativeOutputCount=res;
	}
	
	public int[] getDerivativeOutputCount()
	{
		return this.derivativeOutputCount;
	}
	

	
	public void setClassName(String v)
	{
		if (v!=null)
		{
			this.className=new String(v);
		}
		else
		{
			this.className=null;
		}
	}
	
	
	// A null or empty class name falls back to the mapplet name, and that value is stored. This
	// getter can therefore change the object; clone and toString both call it.
	public String getClassName()
	{
		if ((this.className==null)||(this.className.length()==0))
		{
			setClassName(this.name);
		}
		return this.className;
	}
	
	
	public void setPackageName(String val)
	{
		// Only these two package names are accepted. Any other value, null included, is ignored
		// and the previous value stays.
		if (("zenvizo.transform.mapplets".equals(val))||("shared.mapplets".equals(val)))
		{
			this.packageName=new String(val);
		}
	}
	
	
	public String getPackageName()
	{
		if ((packageName!=null) && packageName.length()>0)
		{
			return packageName;
		}
		// With no stored package, the name is derived from the key with each '@' turned into '.'.
		// For example, key "a@b" gives "mapplets.a.b", and no key gives "mapplets".
		if (getKey()==null)
		{
			return "mapplets";
		}
		return("mapplets."+getKey().replace('@', '.'));
	}
	
	
	public void setSignature(String v)
	{
		if (v!=null)
		{
			this.signature=new String(v);
		}
		else
		{
			this.signature=null;
		}
	}
	
	public String getSignature()
	{
		return signature;
	}
	
	
	public void setDescription(String v)
	{
		// An empty description is stored as null, so getDescription never returns "".
		if ((v!=null) && (!("".equals(v))))
		{
			this.desc=new String(v);
		}
		else
		{
			this.desc=null;
		}
	}
	
	public String getDescription()
	{
		return this.desc;
	}
	
	
	public void setMappletSource(String v)
	{
		if (v!=null)
		{
			this.srcCode=new String(v);
		}
		else
		{
			this.srcCode=null;
		}
	}
	
	public String getMappletSource()
	{
		return this.srcCode;
	}
	
	
	public void setMappletClassContent(byte[] content)
	{
		this.mappletClassContent=content;
	}
	
	public byte[] getMappletClassContent()
	{
		return this.mappletClassContent;
	}
	
	
	public void setIterative(boolean b)
	{
		isIterative=b;
	}

	public boolean isIterative()
	{
		return isIterative;
	}

	
	public void setMappletType(int val)
	{
		this.mappletType=val;
	}
	
	
	public int getMappletType()
	{
		return this.mappletType;
	}
	
	
	public void setInputNames(String[] v)
	{
		this.inputNames=v;
	}
	
	
	public String[] getInputNames()
	{
		return this.inputNames;
	}
	
	
	public void setInputClasses(String[] v)
	{
		this.inputClasses=v;
	}
	
	
	public String[] getInputClasses()
	{
		return this.inputClasses;
	}
	
	
	public void setOutputClasses(String[] v)
	{
		this.outputClasses=v;
	}
	
	
	public String[] getOutputClasses()
	{
		return this.outputClasses;
	}
	
	

	public void setOutputNames(String[] v)
	{
		this.outputNames=v;
	}
	
	
	public String[] getOutputNames()
	{
		return this.outputNames;
	}
	
	
	public void setImports(String[] v)
	{
		this.imports=v;
	}
	
	
	public String[] getImports()
	{
		return this.imports;
	}
	
	
	public void setMetaParam(String[] v)
	{
		this.metaParam=v;
	}
	
	
	public String[] getMetaParam()
	{
		return this.metaParam;
	}
	
	
	public void setClassVariableNames(String[] names)
	{
		classVarNames=names;
	}

	
	public String[] getClassVariableNames()
	{
		return classVarNames;
	}

	
	public void setClassVariableClasses(String[] classes)
	{
		classVarClasses=classes;
	}
	
	
	public String[] getClassVariableClasses()
	{
		return classVarClasses;
	}
	
	
	// Copies field by field. Every array gets a new array so the copy can be edited apart from the
	// source; only the compiled class bytes are shared.
	@Override
	public Object clone()
	{
		MappletDefinition mDef=new MappletDefinition();
		mDef.setCategory(this.getCategory());
		// The name is set before the class name is read. A missing class name in the source then
		// becomes the name in both objects.
		mDef.setName(this.getName());
		// A derived package such as "mapplets.a.b" is rejected by setPackageName. The copy then
		// derives the same value again from its own key.
		mDef.setPackageName(this.getPackageName());
		mDef.setKey(this.getKey());
		mDef.setClassName(this.getClassName());
		mDef.setDescription(this.getDescription());
		mDef.setMappletType(this.getMappletType());
		mDef.setSignature(this.getSignature());
		mDef.setMappletSource(this.getMappletSource());
		mDef.setMappletClassContent(this.getMappletClassContent());
		mDef.setDerivativeName(this.getDerivativeName());
		mDef.setIterative(this.isIterative());
		String[] s;
		if (this.inputNames!=null)
		{
			s=new String[this.inputNames.length];
			for (int i=0; i<this.inputNames.length; i++)
			{
				// For a null element, new String throws and the catch leaves that slot null. Nulls
				// therefore survive the copy, while other entries become fresh strings.
				try{s[i]=new String(this.inputNames[i]);}catch(Exception x){}
			}
			mDef.setInputNames(s);
		}
		if (this.inputClasses!=null)
		{
			s=new String[this.inputClasses.length];
			for (int i=0; i<this.inputClasses.length; i++)
			{
				try{s[i]=new String(this.inputClasses[i]);}catch(Exception x){}
			}
			mDef.setInputClasses(s);
		}
		if (this.outputClasses!=null)
		{
			s=new String[this.outputClasses.length];
			for (int i=0; i<this.outputClasses.length; i++)
			{
				try{s[i]=new String(this.outputClasses[i]);}catch(Exception x){}
			}
			mDef.setOutputClasses(s);
		}
		if (this.outputNames!=null)
		{
			s=new String[this.outputNames.length];
			for (int i=0; i<this.outputNames.length; i++)
			{
				try{s[i]=new String(this.outputNames[i]);}catch(Exception x){}
			}
			mDef.setOutputNames(s);
		}
		if (this.imports!=null)
		{
			s=new String[this.imports.length];
			for (int i=0; i<this.imports.length; i++)
			{
				try{s[i]=new String(this.imports[i]);}catch(Exception x){}
			}
			mDef.setImports(s);
		}
		if (this.metaParam!=null)
		{
			s=new String[this.metaParam.length];
			for (int i=0; i<this.metaParam.length; i++)
			{
				try{s[i]=new String(this.metaParam[i]);}catch(Exception x){}
			}
			mDef.setMetaParam(s);
		}
		if (this.classVarNames!=null)
		{
			s=new String[this.classVarNames.length];
			for (int i=0; i<this.classVarNames.length; i++)
			{
				try{s[i]=new String(this.classVarNames[i]);}catch(Exception x){}
			}
			mDef.setClassVariableNames(s);
		}
		if (this.classVarClasses!=null)
		{
			s=new String[this.classVarClasses.length];
			for (int i=0; i<this.classVarClasses.length; i++)
			{
				try{s[i]=new String(this.classVarClasses[i]);}catch(Exception x){}
			}
			mDef.setClassVariableClasses(s);
		}
		if (this.derivativeParamsCount!=null)
		{
			int[] x=new int[this.derivativeParamsCount.length];
			for (int i=0; i<this.derivativeParamsCount.length; i++)
			{
				try{x[i]=this.derivativeParamsCount[i];}catch(Exception y){}
			}
			mDef.setDerivativeParamsCount(x);
		}
		if (this.derivativeOutputCount!=null)
		{
			int[] x=new int[this.derivativeOutputCount.length];
			for (int i=0; i<this.derivativeOutputCount.length; i++)
			{
				try{x[i]=this.derivativeOutputCount[i];}catch(Exception y){}
			}
			mDef.setDerivativeOutputCount(x);
		}
		return mDef;
	}
	
	
	public String toString()
	{
		String ls=System.getProperty("line.separator");
		
		StringBuffer buff=new StringBuffer();
		buff.append("category:").append(getCategory()).append(ls);
		buff.append("key:").append(getKey()).append(ls);
		buff.append("name:").append(getName()).append(ls);
		// getClassName may store the name as the class name as a side effect of printing.
		buff.append("class name:").append(getClassName()).append(ls);
		buff.append("package:").append(getPackageName()).append(ls);
		buff.append("signature:").append(getSignature()).append(ls);
		buff.append("description:").append(getDescription()).append(ls);
		buff.append("source:").append(getMappletSource()).append(ls);
		buff.append("mtype:").append(getMappletType()).append(ls);
		buff.append("inname:").append(getInputNames()).append(ls);
		buff.append("inclass:").append(getInputClasses()).append(ls);
		buff.append("metaparam:").append(getMetaParam()).append(ls);
		buff.append("outclass:").append(getOutputClasses()).append(ls);
		buff.append("compiled:").append(getMappletClassContent()==null?"Null":"Not Null").append(ls);
		
		return buff.toString();
	}
}
