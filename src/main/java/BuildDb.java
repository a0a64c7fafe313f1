/*
 * Reads every .class entry of a jar, taken from the first argument or else a fixed default path,
 * and appends Prolog-style facts about each class to text files. processClass loads the class
 * through the system class loader, then appends a derives fact for its superclass and one
 * classmember or interfacemember fact per public method and public field to a file named after its
 * package. The derives fact also goes to a shared ClassHierarchy.pl. The static count totals
 * methods and fields across all classes, and main prints it at the end.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarFile;

public class BuildDb{
	
	public static int count = 0;
	
	public static void processClass(String className) throws IOException{
		
		String normClass = className.replace('/','.');
		// For an inner class the package ends before the outer class name. For example,
		// java/util/Map$Entry becomes java.util.Map$Entry, and its last dot at index 9 yields
		// java.util.
		int innerPos = normClass.indexOf("$");
		String packageName;
		if( innerPos == -1 )	packageName = normClass.substring(0,Math.max(0,normClass.lastIndexOf('.')));
		else	packageName = normClass.substring(0,innerPos).substring(0,Math.max(0,normClass.lastIndexOf('.')));

		File database = new File("./" + packageName + "_database.pl");
		RandomAccessFile writeFile = new RandomAccessFile( database, "rw");
		// Seeking to the end makes every write append, so facts from earlier classes and runs are
		// kept.
		writeFile.seek(writeFile.length());
		

		ClassLoader cl = ClassLoader.getSystemClassLoader();
		boolean isInterface = false;
		Class c = null;
		try{
			 c = cl.loadClass(normClass);
		}catch(java.lang.ClassNotFoundException e){
			
		}
		// classes the system class loader cannot find are skipped
		if( c == null ){
			writeFile.close();
			return;
		}
		isInterface = c.isInterface();
		Method[] methods =  c.getMethods();
		Field[] fields = c.getFields();

		Class superClass = c.getSuperclass();
		if( superClass != null ){
			writeFile.writeBytes("derives( '"+superClass.getName().replace('/','.')+"', '"+ normClass+"' ).\n");

			File classHierarchy = new File( "./ClassHierarchy.pl");
			RandomAccessFile writeHierarchy = new RandomAccessFile( classHierarchy, "rw");
			writeHierarchy.seek(writeHierarchy.length());
			writeHierarchy.writeBytes("derives( '"+superClass.getName().replace('/','.')+"', '"+ normClass+"' ).\n");
			writeHierarchy.close();
		}

		for(int i=0; i<methods.length; i++){
			// count grows by one per method here and by one per field below.
			count++;
			Method m = methods[i];
			String qual = "instance";
			if(Modifier.isStatic(m.getModifiers()) )	qual = "static";

			String mname = m.getName();
			String methodName = "'"+mname+"'( ";
			Class[] params = m.getParameterTypes();
			String ret = m.getReturnType().getName();
			// Slot 0 holds the return type, followed by the parameter types. For example, String
			// substring(int,int) gives 'substring'( 'java.lang.String', 'int', 'int' ).
			String all[] = new String[params.length + 1];
			all[0] = ret;
			for(int k=1; k< params.length+1; k++)	all[k] = params[k-1].getName();
			for(int j=0; j< all.length; j++){
				methodName = methodName +"'"+all[j]+"'";
				// With no parameters, the only slot is the return type, so the term closes right
				// after it.
				if( j == all.length-1){
					methodName = methodName + " )";
				}
				else	methodName = methodName + ", ";
			}

			String annotation;
			if( isInterface )	annotation = "interfacemember( ";
			else	annotation = "classmember( ";

			writeFile.writeBytes(annotation+"'"+packageName+"'"+", '"+ normClass+"', " +qual+ ", method, "+methodName+" )."+"\n");
		}
		for(int i=0; i<fields.length; i++){
			String fieldType = fields[i].getType().getName();
			String qualification = "instance";
			if(Modifier.isStatic(fields[i].getModifiers()) )	qualification = "static";

			String annotation;
			if( isInterface )	annotation = "interfacemember( ";
			else	annotation = "classmember( ";

			writeFile.writeBytes(annotation+"'"+packageName+"'"+", '"+normClass+"', "+qualification+", field, '"+
							fields[i].getName()+ "'( '"+fieldType+"' ) ).\n");
			count++;
		}
		writeFile.close();
	}


	public static void main(String[] args){
		JarFile jarFile = null;
		try{
			if( args.length == 0 ){
				//the rt.jar file should be in the path below
				jarFile = new JarFile("C:\\j2dsk1.4.0_01\\jre\\lib\\rt.jar");
			}
			else	jarFile = new JarFile( args[0] );
		}catch(IOException e){ throw new java.io.UncheckedIOException(e); }

		Enumeration entries = jarFile.entries();
		while( entries.hasMoreElements() ){
			String className = entries.nextElement().toString();
			if( className.endsWith(".class") ){
				// Strips the six-character ".class" suffix, so java/lang/String.class becomes
				// java/lang/String.
				className = className.substring(0,className.length()-6);
				try{
					processClass(className);
				}catch( IOException | LinkageError e ){
					// A failure on one class is printed and the scan moves on to the next entry.
					System.out.println(e);
				}
			}
		}
		System.out.println(count);
	}
}
