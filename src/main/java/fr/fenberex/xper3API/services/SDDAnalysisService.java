/*
 * Reads an SDD file into a Dataset, optionally validating it first, and returns its items,
 * descriptors and attached resources; it also matches objects to import by name against what a
 * knowledge base already holds. Both public file-reading methods run the validator before parsing,
 * and a failed check throws the validator's exception before any parsing happens. Resources are
 * gathered by one private walk over items, descriptors and the states of categorical descriptors.
 * The matching method loads every state, descriptor and item from the database once per call, then
 * compares each candidate only against stored objects of its own kind.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.IO.parser.SDDValidator;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.IDatasetObjectWithName;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDDAnalysisService {
    /**
     * These three keys are the only entries of the map built by retrieveSddDatasetContent.
     */
    public static final String DESCRIPTORS_IN_SDD_DATASET = "descriptorsInSdd";

    public static final String ITEMS_IN_SDD_DATASET = "itemsInSdd";

    public static final String RESOURCES_IN_SDD_DATASET = "resourcesInSdd";

    /**
     * The map values are typed Object, so callers must cast each one back to its List type.
     */
    public static HashMap<String, Object> retrieveSddDatasetContent(String sddPath, boolean sddValidation)
        throws Exception {
        if (sddValidation) {
            SDDValidator sddValidator = new SDDValidator();
            boolean result = sddValidator.validateSDD(sddPath);
            // A false result throws the validator's own exception, so an invalid file never
            // reaches the parser.
            if (!result)
                throw sddValidator.getSDDValidationException();
        }
        Dataset datasetInSdd = ImportService.parseSDD(sddPath);
        List<Item> itemsInSdd = datasetInSdd.getItems();
        List<Descriptor> descriptorsInSdd = datasetInSdd.getDescriptors();
        // Resources come from items first, then from each descriptor followed by that descriptor's
        // states.
        List<Resource> resourcesInSdd = poolDatasetResources(datasetInSdd);
        HashMap<String, Object> sddDatasetContent = new HashMap<String, Object>();
        sddDatasetContent.put(ITEMS_IN_SDD_DATASET, itemsInSdd);
        sddDatasetContent.put(DESCRIPTORS_IN_SDD_DATASET, descriptorsInSdd);
        sddDatasetContent.put(RESOURCES_IN_SDD_DATASET, resourcesInSdd);
        return sddDatasetContent;
    }

    /**
     * Matches each object to import (states, categorical and quantitative descriptors, items) by
     * name against the objects of the same kind in the knowledge base. Returns an Object[] holding
     * the list of objects with no match, then the map from each matched object to the existing one.
     */
    public static Object checkForExistingDatasetObjects(List<IDatasetObjectWithName> objectsToImport, String dbName,
        String login, String password) throws Exception {
        List<IDatasetObjectWithName> newObjects = new ArrayList<IDatasetObjectWithName>();
        Map<IDatasetObjectWithName, IDatasetObjectWithName> objectInDatasetToExistingObjectMap =
            new HashMap<IDatasetObjectWithName, IDatasetObjectWithName>();
        List<State> dbStates = StateManagementService.readAll(dbName, false, login, password);
        List<Descriptor> dbDescriptors =
            DescriptorManagementService.readAll(false, dbName, login, password);
        // Stored descriptors are split by type below; one that is neither categorical nor
        // quantitative goes in neither list and can never be matched.
        List<Descriptor> dbCatDescriptors = new ArrayList<Descriptor>();
        List<Descriptor> dbNumDescriptors = new ArrayList<Descriptor>();
        List<Item> dbItems =
            ItemManagementService.readAll(false, false, dbName, login, password);
        for (Descriptor descriptor : dbDescriptors) {
            if (descriptor.isCategoricalType()) {
                dbCatDescriptors.add(descriptor);
            } else if (descriptor.isQuantitativeType()) {
                dbNumDescriptors.add(descriptor);
            }
        }
        for (IDatasetObjectWithName objectToImport : objectsToImport) {
            // An object of any other type keeps this empty list, so it finds no match and is
            // always reported as new.
            List<? extends IDatasetObjectWithName> dbObjects = new ArrayList<IDatasetObjectWithName>();
            if (objectToImport instanceof State) {
                // States are compared against every stored state, whatever descriptor it belongs
                // to.
                dbObjects = dbStates;
            } else if (objectToImport instanceof CategoricalDescriptor) {
                dbObjects = dbCatDescriptors;
            } else if (objectToImport instanceof QuantitativeDescriptor) {
                dbObjects = dbNumDescriptors;
            } else if (objectToImport instanceof Item) {
                dbObjects = dbItems;
            }
            for (IDatasetObjectWithName dbObject : dbObjects) {
                // The containsKey test keeps the first stored object with an equal name, and
                // String.equals makes the match exact and case-sensitive. For example, with stored
                // states "red" (id 1) and "red" (id 2), an imported "red" maps to id 1.
                if (!objectInDatasetToExistingObjectMap.containsKey(objectToImport) && dbObject.getName().equals(objectToImport.getName())) {
                    objectInDatasetToExistingObjectMap.put(objectToImport, dbObject);
                }
            }
            // Reaching here unmapped means no stored object of the same kind shares the name.
            if (!objectInDatasetToExistingObjectMap.containsKey(objectToImport)) {
                newObjects.add(objectToImport);
            }
        }
        // Callers read slot 0 as the unmatched list and slot 1 as the match map, casting both.
        return new Object[] {newObjects, objectInDatasetToExistingObjectMap};
    }

    /**
     * Pool all resources in a Dataset object in a single list
     * (including resources in items, descriptors, states).
     * 
     * @param dataset a Dataset object.
     * @return a list containing all the resources in the Dataset.
     */
    private static List<Resource> poolDatasetResources(Dataset dataset) {
        List<Item> itemsInDataset = dataset.getItems();
        List<Descriptor> descriptorsInDataset = dataset.getDescriptors();
        List<Resource> resourcesInDataset = new ArrayList<Resource>();
        for (Item item : itemsInDataset) {
            for (Resource resource : item.getResources()) {
                resourcesInDataset.add(resource);
            }
        }
        for (Descriptor descriptor : descriptorsInDataset) {
            for (Resource resource : descriptor.getResources()) {
                resourcesInDataset.add(resource);
            }
            // Only categorical descriptors carry states; a quantitative descriptor adds only its
            // own resources.
            if (descriptor.isCategoricalType()) {
                for (State state : ((CategoricalDescriptor) descriptor).getStates()) {
                    for (Resource resource : state.getResources()) {
                        resourcesInDataset.add(resource);
                    }
                }
            }
        }
        return resourcesInDataset;
    }

    /**
     * This runs the same validate-then-parse steps as retrieveSddDatasetContent but returns only
     * the pooled resources.
     */
    public static List<Resource> poolSddDatasetResources(String sddPath,
        boolean sddValidation, String dbName, String login, String password)
        throws Exception {
        if (sddValidation) {
            SDDValidator sddValidator = new SDDValidator();
            boolean result = sddValidator.validateSDD(sddPath);
            if (!result)
                throw sddValidator.getSDDValidationException();
        }
        Dataset datasetInSdd = ImportService.parseSDD(sddPath);
        return poolDatasetResources(datasetInSdd);
    }
}
