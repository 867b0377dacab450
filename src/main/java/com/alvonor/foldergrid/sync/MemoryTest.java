/*
 * Measures roughly how much heap a large parsed folder tree takes. It builds 20 synthetic JSON
 * roots, each holding thousands of identical sub-folder records that each list seven files, and
 * parses each root into a folder object. It then counts the folders and files those objects hold
 * and prints how much used memory grew. Each root's JSON text is built and parsed before the next
 * one starts, and only the parsed roots are kept in the list.
 */
package com.alvonor.foldergrid.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MemoryTest {

	/**
	 * Groups thousands and keeps two decimals, so 1234567 prints as "1,234,567.00".
	 */
	private static final DecimalFormat formatter = new DecimalFormat("#,###.00");

	public static void main(String[] args) {

		//Getting the runtime reference from system
		Runtime runtime = Runtime.getRuntime();
		// Memory in use = total memory of the JVM minus its free memory
		long usedMemoryBefore = runtime.totalMemory() - runtime.freeMemory();
		System.out.println("Used Memory before " + formatter.format(usedMemoryBefore));
		
		int numRoots = 20;
		List<FolderGridFolder> roots = new ArrayList<FolderGridFolder> (numRoots);
		for (int j = 0; j < numRoots; j++) {
			// Integer division gives 187047 / 20 = 9352 sub-folders per root, so 187040 in all,
			// with the remainder of 7 dropped.
			int folderCount = 187047 / numRoots;
			StringBuffer folderJson = new StringBuffer();
			for(int i = 0; i < folderCount; i++) {
				// Typical sub-folder
				String name = "folder-"+i;
				String subfolderJson = "{\"files\":[{\"source-updated\":14,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/octet-stream\",\"deleted\":false,\"size\":1367597,\"creator\":\"admin@examplecorp.example\",\"id\":185,\"revision-id\":175,\"payload-exists\":true,\"source-created\":14,\"updated\":\"Tue, 12 Feb 2013 20:52:47 GMT\",\"created\":\"Mon, 09 Apr 2012 04:32:52 GMT\",\"name\":\"jira-git-plugin-0.6.1-SNAPSHOT.jar\",\"encoding\":\"utf-8\"},{\"source-updated\":1390018510479,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"image/png\",\"deleted\":false,\"size\":155648,\"creator\":\"admin@examplecorp.example\",\"id\":1110560,\"revision-id\":1923616,\"payload-exists\":true,\"source-created\":1390018510479,\"updated\":\"Sat, 18 Jan 2014 04:15:14 GMT\",\"created\":\"Sat, 18 Jan 2014 04:15:12 GMT\",\"name\":\"college.png\",\"encoding\":\"utf-8\",\"md5\":\"YqmVWW5heScaIukPAgcAQw==\"},{\"source-updated\":1389933239000,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/zip\",\"deleted\":false,\"size\":170707,\"creator\":\"admin@examplecorp.example\",\"id\":1672469,\"revision-id\":1917472,\"payload-exists\":true,\"source-created\":1389933239000,\"updated\":\"Fri, 17 Jan 2014 04:34:01 GMT\",\"created\":\"Fri, 17 Jan 2014 04:33:59 GMT\",\"name\":\"jad158g.mac.intel.zip\",\"encoding\":\"utf-8\",\"md5\":\"L7sRCp6URFZNAltkpW3NmA==\"},{\"source-updated\":1390277131417,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/x-apple-diskimage\",\"deleted\":false,\"size\":166683054,\"creator\":\"admin@examplecorp.example\",\"id\":1675277,\"revision-id\":1927469,\"payload-exists\":true,\"source-created\":1390277131417,\"updated\":\"Tue, 21 Jan 2014 04:10:06 GMT\",\"created\":\"Tue, 21 Jan 2014 04:05:50 GMT\",\"name\":\"Apache_OpenOffice_incubating_3.4.1_MacOS_x86_install_en-US.dmg\",\"encoding\":\"utf-8\",\"md5\":\"pVzSkzgrf+O1y4G9rQlU6w==\"},{\"source-updated\":1390507028000,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/pdf\",\"deleted\":false,\"size\":89072,\"creator\":\"admin@examplecorp.example\",\"id\":1679694,\"revision-id\":1947461,\"payload-exists\":true,\"source-created\":1390507028000,\"updated\":\"Sun, 18 Jan 2015 02:55:37 GMT\",\"created\":\"Thu, 23 Jan 2014 19:57:08 GMT\",\"name\":\"Acme-BAA.pdf\",\"encoding\":\"utf-8\",\"md5\":\"p98mfcX0NI8Frwn8X8kJ2A==\"},{\"source-updated\":1390751129738,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/octet-stream\",\"deleted\":false,\"size\":702976,\"creator\":\"admin@examplecorp.example\",\"id\":1690219,\"revision-id\":1966391,\"payload-exists\":true,\"source-created\":1390751129729,\"updated\":\"Sun, 26 Jan 2014 15:45:33 GMT\",\"created\":\"Sun, 26 Jan 2014 15:45:30 GMT\",\"name\":\"FolderGridOutlookAddinSetup.exe\",\"encoding\":\"utf-8\",\"md5\":\"FYVegum+iBdIC+YcU9pDmA==\"},{\"source-updated\":1407353330514,\"parentDuid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"type\":\"application/vnd.openxmlformats-officedocument.wordprocessingml.document\",\"deleted\":false,\"size\":32716,\"creator\":\"admin@examplecorp.example\",\"id\":3149763,\"revision-id\":5734403,\"payload-exists\":true,\"source-created\":1407353330514,\"updated\":\"Fri, 26 Dec 2014 22:04:10 GMT\",\"created\":\"Fri, 26 Dec 2014 22:04:00 GMT\",\"name\":\"EXAMPLECORP END USER AGREEMENT.docx\",\"encoding\":\"utf-8\",\"md5\":\"nCCrt38DKFEALoqMf5ROFQ==\"}],\"subfoldersInherit\":false,\"duid\":\""+name+"\",\"created\":\"Wed, 08 Feb 2012 03:26:01 GMT\",\"updated\":\"Sun, 18 Jan 2015 02:55:37 GMT\",\"isACLReadable\":true,\"name\":\""+name+"\",\"isWritable\":true,\"parent\":{\"subfoldersInherit\":false,\"duid\":\"ignore\",\"created\":\"Fri, 03 Feb 2012 20:15:09 GMT\",\"updated\":\"Fri, 14 Nov 2014 19:37:43 GMT\",\"name\":\"ignore\",\"creator\":\"admin@examplecorp.example\"},\"isRemovable\":true,\"isReadable\":true,\"fileCount\":7,\"creator\":\"admin@examplecorp.example\"}";
				folderJson.append(subfolderJson);
				// A comma goes between records but not after the last, which keeps the array valid
				// JSON.
				if (i < folderCount -1) {
					folderJson.append(",");
				}
			}
			

			// Wraps the joined records in a root object's folders array, with folderCount set to
			// the number of records built.
			String root = "{\"folderCount\":"+folderCount+",\"subfoldersInherit\":false,\"duid\":\"9bcf52df-a154-461a-9b3d-dbfd69f30402\",\"created\":\"Wed, 08 Feb 2012 03:26:01 GMT\",\"updated\":\"Sun, 18 Jan 2015 02:55:37 GMT\",\"isACLReadable\":true,\"name\":\"Demo Area\",\"isWritable\":true,\"parent\":{\"subfoldersInherit\":false,\"duid\":\"58043194-904c-47cf-ab24-bed4340650f6\",\"created\":\"Fri, 03 Feb 2012 20:15:09 GMT\",\"updated\":\"Fri, 14 Nov 2014 19:37:43 GMT\",\"name\":\"Examplecorp\",\"creator\":\"admin@examplecorp.example\"},\"folders\":[" + folderJson.toString() + "],\"isRemovable\":true,\"isReadable\":true,\"creator\":\"admin@examplecorp.example\"}";
			// Gson parses the whole text into a tree in memory before the folder object is built
			// from it.
			JsonObject jObj = new JsonParser().parse(root).getAsJsonObject();
			// The parsed tree is dropped after construction; only what the folder object keeps
			// stays reachable through roots.
			FolderGridFolder newroot = new FolderGridFolder(jObj);
			roots.add(newroot);
		}
		int totalFiles = 0;
		int totalFolders = 0;
		for (int j = 0; j < roots.size(); j++) {
			FolderGridFolder root = roots.get(j);
			// Counts what the parsed objects actually hold, so the printed totals confirm the
			// parse rather than repeating the loop counts.
			for ( FolderGridFolder sub : root.folders.values()) {
				totalFolders++;
				totalFiles += sub.files.size();
			}
		}
		System.out.println("Holding: " + totalFiles + " files and " +totalFolders+" folders.");
		// The difference covers the parsed roots, plus any unreclaimed JSON text and parse trees
		// from the loop.
		long usedMemoryAfter = runtime.totalMemory() - runtime.freeMemory();
		System.out.println("Memory increased: "+formatter.format(usedMemoryAfter - usedMemoryBefore));
		
	}

}
