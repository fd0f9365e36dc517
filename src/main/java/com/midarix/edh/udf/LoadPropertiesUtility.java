/*
 * Reads the classpath resource conf/config.properties, takes its schema.location entry and loads
 * the postgres.properties file in that directory on HDFS into a key/value map. getDBProperties
 * drives the flow and hands the location to getSchemaDetails. getSchemaDetails builds the HDFS URI
 * from the name node address given to the one-argument constructor.
 */
package com.midarix.edh.udf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadPropertiesUtility {
	
	Logger logger = LoggerFactory.getLogger(LoadPropertiesUtility.class);	
	Properties prop;
	InputStream input = null;
	String nameNodeService;
	
	public LoadPropertiesUtility()
	{
		
	}
	
	public LoadPropertiesUtility(String nameNodeUrl)
	{
		nameNodeService=nameNodeUrl;
	}
	
	
	/**
	 * Returns null when schema.location is absent or empty, otherwise the HDFS map; the other
	 * classpath entries only serve to find that one.
	 */
	public Map<String,String> getDBProperties() throws Exception {
		Map<String, String> propertiesMap = new HashMap<String,String>();
		Map<String, String> dbPropertiesMap = null;
		try {
			prop= new Properties();
			String propsFileName = "conf/config.properties";
			input= getClass().getClassLoader().getResourceAsStream(propsFileName);   
			
			if (input == null) {
				logger.warn("Unable to find file ->" + propsFileName);
			}
			prop.load(input);
			for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = prop.getProperty(key);
				propertiesMap.put(key, value);
			}
			
			//Extract filepath where pgsql schema details are stored.
			
			String filePath = propertiesMap.get("schema.location");
			if(filePath != null && ! filePath.equals("")) {
				logger.info("Found file path as : " + filePath);
				dbPropertiesMap=getSchemaDetails(filePath);
			}
		
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			throw ex;
		}
				
		return dbPropertiesMap;
	}
	
	
	private Map<String, String> getSchemaDetails(String schemaFilePath) throws Exception {
		Map<String, String> dbPropertiesMap = new HashMap<String, String>();
		String currentLine = null,tokens[]=null; BufferedReader br = null;
		try {
		Configuration conf = new Configuration();

		URI uri = URI.create("hdfs://" + nameNodeService + "/"+ schemaFilePath + "/postgres.properties");
		FileSystem fs = FileSystem.get(uri,conf);
		
		Path path = new Path(uri);
		// A missing file is logged and yields an empty map, not an exception.
		if (fs.exists(path)) {
			br = new BufferedReader(new InputStreamReader(
					fs.open(path)));
			while( (currentLine = br.readLine()) != null ){
				// Lines without '=' are skipped.
				if(currentLine.contains("=")) {
					tokens = currentLine.split("=");
					dbPropertiesMap.put(tokens[0], currentLine.replace(tokens[0]+"=", ""));
				}
			}
		} else {
			logger.error("Schema Details file not found ->" + path.getName());
		}
		
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(),ex);
			throw ex;
		}
		finally {
			// A close failure is only logged, so it does not replace the returned map or an
			// exception already thrown.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(),ex);
			}
		}
		return dbPropertiesMap;
	}

}
