package ar.com.qualavan.utils;

import ar.com.qualavan.control.KeyValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Extends the base <code>CustomUtils</code> with
 * form, formatting and file utilities
 * @see ar.com.qualavan.util.CustomUtils
 */
public class CustomUtils extends ar.com.qualavan.util.CustomUtils{
    /**
     * One instance shared by every caller of format(); format() changes its separators on each
     * call, so concurrent calls share that state.
     */
    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(); 
    /**
     * The pattern keeps two decimals and groups thousands, and negatives get a leading minus;
     * 1234.5 formats as 1.234,50 once format() sets the separators.
     */
    public static final DecimalFormat MONEY_FORMAT = new DecimalFormat( "###,##0.00;-###,##0.00");

    /**
     * Read a file at location <code>filename</code>
     * @param filename
     * @return List<String>
     */
    public static List<String> readFile(String filename){
        File file = new File(filename);
        return readFile(file);
    }

    /**
     * Read a file <code>file</code>
     * @param file
     * @return List<String>
     */
    public static List<String> readFile(File file){
        List<String> lines = new ArrayList<>();
        // The reader is closed however the reading ends; after an IOException the lines read so
        // far are returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null){
                lines.add(line);
            }
        } catch (IOException ex) {
            // Errors are logged, not thrown, so a missing file gives an empty list, the same as an
            // empty file.
            Logger.getLogger(CustomUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return lines;
    }
    
    /**
     * Try to parse a date string according to DATETIME_FORMAT
     * @param date
     * @return Date
     * @throws ParseException 
     */
    public static Date datetimeFromString(String date) throws ParseException{
        Date f = null;
        // An empty string or null gives a null Date instead of a ParseException; only non-empty
        // text is parsed.
        if( !"".equals(date) && date!=null ) {
            f = DATETIME_FORMAT.parse(date);
        }
        return f;
    }
    
    /**
     * Extract all form field values from a Pane
     * @param fieldsContainer
     * @return Map<String, Object>
     */
    public static Map<String, Object> extractFormData(Pane fieldsContainer){
        Map<String, String> parameters = new LinkedHashMap<>();
        
        List<String> emptyFieldsName = new ArrayList<>();
        
        Label label;
        
        // Each child must be a Label or a Pane whose first child is a Label; anything else makes a
        // ClassCastException.
        for( Node node : fieldsContainer.getChildren() ){
            if(node instanceof Label){
                label = (Label)node;
            }else{
                // If node is not label, get the label that should be the first child
                // in the field component container 
                label = (Label)(((Pane)node).getChildren().get(0));
            }

            // A label with no labelFor, or one pointing to anything but a TextField, is handled as
            // a ComboBox.
            if(label.getLabelFor() instanceof TextField){
                TextField field = ((TextField) label.getLabelFor());
                
                // Check the text against the field's text formatter;
                // if it cannot be converted, the field is cleared
                
                if(field.getTextFormatter() != null){
                    try {
                        // The result is thrown away; only the NumberFormatException matters, and
                        // it makes the field count as empty below.
                        field.getTextFormatter().getValueConverter().fromString(field.getText());
                    }catch(NumberFormatException e){
                        // Not a valid amount, the field is cleared.
                        field.setText("");
                    }
                }
                
                // Empty fields are listed by their label text, not their id, so the list can be
                // shown to the user as is.
                if(field.getText()== null || field.getText().isEmpty()){
                    emptyFieldsName.add(label.getText());
                }else{
                    parameters.put(field.getId(), field.getText()); 
                }
            }else{
                ComboBox field = ((ComboBox) label.getLabelFor());
                // A ComboBox with no selection counts as an empty field.
                if(field.getValue() == null){
                    emptyFieldsName.add(label.getText());
                }else{
                    parameters.put(field.getId(), ((KeyValue)field.getValue()).getKey());
                }
            }
        }
        
        // "dataFields" holds the id-to-text map in child order; "emptyFields" holds the label
        // texts of blank text fields and unselected combo boxes.
        Map<String, Object> returnableMap = new HashMap<>();
        returnableMap.put("dataFields", parameters);
        returnableMap.put("emptyFields", emptyFieldsName);
        return returnableMap;
    }
    
    /**
     * Format a numeric value to string to money being
     * . thousands separator character
     * , decimal separator character
     * @param amount
     * @return String numeric amount
     */
    public static String format(Double amount){
        String formatedAmount;
        
        if(amount == null){
            // A null amount shows as "-" instead of throwing.
            formatedAmount = "-";
        }else{
            // The separators are set again on every call because SYMBOLS and MONEY_FORMAT are
            // shared and public.
            SYMBOLS.setDecimalSeparator(',');
            SYMBOLS.setGroupingSeparator('.');
            MONEY_FORMAT.setDecimalFormatSymbols(SYMBOLS);
            formatedAmount = MONEY_FORMAT.format(amount);
        }
        
        return formatedAmount; 
    }
    
    /**
     * Read a serialized java native object.
     * @param filename
     * @return Map<String, Object>
     * @throws FileNotFoundException Error file do not exists
     * @throws IOException Error reading file
     */
    @SuppressWarnings("unchecked")

    public static Map<String, Object> readSerialFile(String filename) throws IOException, ClassNotFoundException{
        Map<String, Object> data;
        
        try (FileInputStream fileInputStream = new FileInputStream(filename);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            // The unchecked cast only holds if the file was written by saveSerialFile; other
            // content throws ClassCastException here.
            data = (Map<String, Object>) objectInputStream.readObject();
        } catch(FileNotFoundException e){
            Logger.getLogger(
                    CustomUtils.class.getName())
                    .log(Level.SEVERE, "CustomUtils.readSerialFile.file: "+e.getMessage());
            // The exception is logged and then thrown again, so callers still have to handle it.
            throw e;
        }catch (IOException | ClassNotFoundException e){
            Logger.getLogger(CustomUtils.class.getName()).log(Level.SEVERE, "CustomUtils.readSerialFile: "+e.getMessage());
            throw e;
        }
        
        return data;
    }
    
    /**
     * Serialize a native java object.
     * @param filename
     * @param data
     * @throws IOException 
     */
    public static boolean saveSerialFile(String filename, Map<String, Object> data) throws IOException{
        File aFile = new File(filename);
        // false means the file is truncated and overwritten, not appended to.
        try (FileOutputStream fileOutputStream = new FileOutputStream(aFile, false);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(data);
            // This only ever returns true; any failure comes back as an IOException.
            return true;
        }catch(IOException e){
            Logger.getLogger(CustomUtils.class.getName()).log(Level.SEVERE, "CustomUtils.saveSerialFile: "+e.getMessage());
            throw e;
        }
    }
    
    /**
     * Verify if a file exists at <code>filename</code> location 
     * @param filename
     * @return boolean if file does not exists, return false 
     */
    public static boolean fileExists(String filename){
        File file = new File(filename);
        // A directory with this name counts as missing.
        return (file.exists() && !file.isDirectory()); 
    }
}
