package com.wellaren.mobile.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Run as a standalone program to regenerate the ORMLite table config file.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		//note: make sure the package name matches the package where your DatabaseTable annotated classes are located
		writeConfigFile("ormlite_config.txt");
	}
}
