package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.IO.dumper.CSVExport;
import fr.fenberex.xper3API.IO.dumper.NexusExport;
import fr.fenberex.xper3API.IO.dumper.SDDDumper;
import fr.fenberex.xper3API.IO.parser.SDDValidator;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Static entry points that export one database as an SDD, Nexus or CSV file. Each method sets the
 * client session's progress to 3 before any database work and to 100 only after the file has been
 * produced.
 */
public class ExportService {
    
    /* 
     * Export the database specify in argument in a SDD file.
     * 
     * @param sddOutputFilePath : path of the output SDD file
     * @param dbName : name of the database
     * @param login : MySql login
     * @param password : MySql password
     * @param validateSDD : a boolean to know if it must be valid toward XSD SDD schema
     * @param clientSessionId : You need give the id of the client session
     * @param exportCalculatedDescriptors : Export calculated descriptor.
     * @return The created SDD file.
     * @throws Exception
     */
    public static File exportSDD(String sddOutputFilePath, String dbName, String login, String password, boolean validateSDD, String clientSessionId, Boolean exportCalculatedDescriptors) throws Exception {
        // Progress is set before the session factory is obtained. If connecting fails, the session
        // stays at 3 and never reaches 100.
        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        SDDDumper dumper = new SDDDumper();
        // The dumper writes to sddOutputFilePath. Validation below reads that same path again
        // rather than using the returned File.
        File sddFile = dumper.generateSDDFile(sddOutputFilePath, sessionFactory, clientSessionId , exportCalculatedDescriptors);
        
        // Validation runs only when it was requested and the file exists on disk. If no file was
        // written, it is returned unvalidated and progress still reaches 100.
        if (sddFile.exists() && validateSDD) {
            Logger.getRootLogger().info("validation start");
            SDDValidator validator = new SDDValidator();
            boolean valid = validator.validateSDD(sddOutputFilePath);
            // An invalid file is left in place and the validator's own exception is thrown, so
            // progress is not set to 100 in that case.
            if (!valid) {
                throw validator.getSDDValidationException();
            }
            Logger.getRootLogger().info("validation end");
        }
        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);
        
        return sddFile;
    }
    
    /**
     * Export the database specify in argument in a nexus file.
     * 
     * @param nexusOutputFilePath : path of the output nexus file
     * @param dbName : name of the database
     * @param login : MySql login
     * @param password : MySql password
     * @param clientSessionId : You need give the id of the client session
     * @param exportOrd : Export ordinal descriptor if is true
     * @param exportAll : Export all descriptor if is true else export listOfIdOfDescritors
     * @param listOfIdOfDescritors : list of Descriptor to export if !exportAll
     * @return The created nexus file
     * @throws Exception
     */
    public static File exportNexus(
                String nexusOutputFilePath, String dbName,
                String login, String password, String clientSessionId, Boolean exportOrd,
                Boolean exportAll, long[] listOfIdOfDescritors
            ) throws Exception {
        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

        // Items are read with (false, true), the same order ItemManagementService.readAll uses for
        // withResources and withDescription.
        List<Item> listOfItems = ItemDao.readAll(sessionFactory, false, true);

        // Only the first "dependency" descriptor tree is used. If none exists, get(0) throws
        // IndexOutOfBoundsException before any file is written.
        DescriptorTree dependencyTree = DescriptorTreeDao.readOnlySpecificType(sessionFactory, "dependency", true).get(0);
        List<Descriptor> listOfDescriptors = new ArrayList<Descriptor>();

        // exportAll is a Boolean, so null throws NullPointerException on unboxing. When it is
        // false, listOfIdOfDescritors must be non-null. Ids are read one by one in array order, so
        // a repeated id adds the descriptor twice.
        if(exportAll) {
            listOfDescriptors = DescriptorDao.readAll(sessionFactory, false);
        } else {
            for(long id : listOfIdOfDescritors) {
                listOfDescriptors.add(DescriptorDao.read(sessionFactory, id, false));
            }
        }

        NexusExport nexusExport = new NexusExport();
        // UtilsNexus is an inner class, so its preferences must be created from this NexusExport
        // instance.
        NexusExport.UtilsNexus nexusPref = nexusExport.new UtilsNexus();
        // sortUnOrder is the inverse of exportOrd: exportOrd true gives false. A null exportOrd
        // throws on unboxing.
        nexusPref.sortUnOrder = !exportOrd;

        File nexusFile = nexusExport.generateNexusFile(
                                nexusOutputFilePath,
                                listOfItems,
                                listOfDescriptors,
                                dependencyTree,
                                clientSessionId,
                                nexusPref
                            );

        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);
        return nexusFile;
    }
    
    
    /**
     * Export the database specify in argument in a CSV format file.
     * 
     * @param csvOutputFilePath : path of the output csv file
     * @param dbName : name of the database
     * @param login : MySql login
     * @param password : MySql password
     * @param clientSessionId : You need give the id of the client session
     * @param dataRows : items as rows
     * @param dataCols : descriptors as columns
     * @return The created CSV file
     * @throws Exception
     */
    public static File exportCSV(
            String csvOutputFilePath, String dbName, String login, String password,
            String clientSessionId, int dataRows, int dataCols, Boolean exportCalculatedDescriptors
    ) throws Exception {
        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

        List<Item> listOfItems = ItemDao.readAll(sessionFactory, false, true);
        List<Descriptor> listOfDescriptors = DescriptorDao.readAll(sessionFactory, false);
        // As in the Nexus export, only the first "dependency" tree is used, and an empty result
        // makes get(0) throw.
        DescriptorTree dependencyTree = DescriptorTreeDao.readOnlySpecificType(sessionFactory, "dependency", true).get(0);

        CSVExport csvExport = new CSVExport();
        // Only the matrix orientation is set here. Every other CSV preference keeps its UtilsCSV
        // default value.
        CSVExport.UtilsCSV csvPref = csvExport.new UtilsCSV();
        csvPref.matrixRowData = dataRows;
        csvPref.matrixColData = dataCols;

        File csvFile = csvExport.generateCSVFile(
                                    csvOutputFilePath,
                                    listOfItems,
                                    listOfDescriptors,
                                    dependencyTree,
                                    clientSessionId,
                                    csvPref,
                                    exportCalculatedDescriptors
                            );

        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);
        return csvFile;
    }

     /**
     * Export the database specify in argument in a CSV format file.
     * 
     * @param csvOutputFilePath : path of the output csv file
     * @param dbName : name of the database
     * @param login : MySql login
     * @param password : MySql password
     * @param clientSessionId : You need give the id of the client session
     * @param dataRows : items as rows
     * @param dataCols : descriptors as columns
     * @return The created CSV file
     * @throws Exception
     */
    public static File exportCSV(
            String csvOutputFilePath, String dbName, String login, String password,
            String clientSessionId, int dataRows, int dataCols, String cellDelimiter,
            String textDelimiter, String indexDelimiter, boolean indexOfItems,
            boolean nameOfItems, String[] separatorOfItems, boolean indexOfDescriptors,
            boolean nameOfDescriptors, String[] separatorOfDescriptors, boolean indexOfStates,
            boolean nameOfStates, String charSeptBetweenStates, String[] separatorOfStates,
            String inapplicableState, String unknownState, String notDescribelState,
            String presentState, String absentState, String unknownQuantitiative,
            String[] separatorOfQuantitiativeMesures, Boolean exportCalculatedDescriptors

    ) throws Exception {
        // This overload sets every CSV preference explicitly. Each argument is copied unchecked
        // into the UtilsCSV field of the same name, so null strings or arrays reach
        // generateCSVFile as given.
        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

        List<Item> listOfItems = ItemDao.readAll(sessionFactory, false, true);
        // The tree and the full descriptor list are read exactly as in the shorter overload. Only
        // the preferences differ.
        DescriptorTree dependencyTree = DescriptorTreeDao.readOnlySpecificType(sessionFactory, "dependency", true).get(0);
        List<Descriptor> listOfDescriptors = DescriptorDao.readAll(sessionFactory, false);

        CSVExport csvExport = new CSVExport();
        CSVExport.UtilsCSV csvPref = csvExport.new UtilsCSV();
        
        csvPref.matrixRowData = dataRows;
        csvPref.matrixColData = dataCols;
        csvPref.cellDelimiter = cellDelimiter;
        csvPref.textDelimiter = textDelimiter;
        csvPref.indexDelimiter = indexDelimiter;
        csvPref.indexOfItems = indexOfItems;
        csvPref.nameOfItems = nameOfItems;
        csvPref.separatorOfItems = separatorOfItems;
        csvPref.indexOfDescriptors = indexOfDescriptors;
        csvPref.nameOfDescriptors = nameOfDescriptors;
        csvPref.separatorOfDescriptors = separatorOfDescriptors;
        csvPref.indexOfStates = indexOfStates;
        csvPref.nameOfStates = nameOfStates;
        csvPref.charSeptBetweenStates = charSeptBetweenStates;
        csvPref.separatorOfStates = separatorOfStates;
        csvPref.inapplicableState = inapplicableState;
        csvPref.unknownState = unknownState;
        csvPref.notDescribelState = notDescribelState;
        csvPref.presentState = presentState;
        csvPref.absentState = absentState;
        csvPref.unknownQuantitiative = unknownQuantitiative;
        csvPref.separatorOfQuantitiativeMesures = separatorOfQuantitiativeMesures;


        File csvFile = csvExport.generateCSVFile(
                                csvOutputFilePath,
                                listOfItems,
                                listOfDescriptors,
                                dependencyTree,
                                clientSessionId,
                                csvPref,
                                exportCalculatedDescriptors
                        );

        ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);
        return csvFile;
    }
}
