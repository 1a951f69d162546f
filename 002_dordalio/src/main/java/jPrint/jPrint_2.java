/*
 * Sends JavaFX controls, strings and text files to a printer through Swing and the javax.print
 * service. print turns a string, TextArea or TextField into a Swing text component, or a TableView
 * into a JTable shown in a frame, then hands it to a Runnable on a new thread. printFile streams a
 * file's raw bytes to a printer picked in a dialog. printFile2 and printFileNoThreads load the
 * file into a wrapped text area and print it with a header and a page-number footer, the first on
 * a new thread and the second on the caller's thread. Each Runnable copies the fields it needs
 * when it is constructed, so every call sets those fields before it starts its thread.
 */
package jPrint;

import anywheresoftware.b4a.BA;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Sides;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * B4A library metadata; the short name is the name the class has for B4X code.
 */
@BA.Author("SampleAuthor")
@BA.Version(1.61F)
@BA.ShortName("jPrint")

public class jPrint_2 {
    
    /**
     * Text component built by the most recent print, printFile2 or printFileNoThreads call;
     * printMe and printArea take it from here when they are constructed.
     */
    private JTextComponent jt;
    private JTable jtab;
    /**
     * Simple class name of the last argument passed to print, used for the dispatch and in the
     * returned status text.
     */
    private String type;
    private DocPrintJob job;
    private PrintRequestAttributeSet aset;
    private Doc myDoc;
    private JScrollPane scrollPane;
    private String tableName;
    private String fileHeader;
    private FileInputStream textStream;
    
    // For printing subsets of table rows
    //      the first (top ) row in a table is row 1
    //      if no value has been specified for startTabRow or endTabRow then both start row and end row are set to the limits of the table
    
    public int startTabRow = 0;
    /**
     * One-based and inclusive; 0 or any value past the last row means the last row of the table.
     */
    public int endTabRow = 0;   
    
    /**
     * Dispatches on the argument's simple class name, lowercased, so a subclass with a different
     * simple name falls to the default branch and gets the failure message. A null argument
     * returns a help text instead of printing.
     */
    public String print(Object txt) {
        if (txt == null) {
            return "I can print the following:\rTextAreas\rTextField\rTableView\r\rUse log around the print call to see what I\rthink I am printing";
        }
        type = txt.getClass().getSimpleName();
        System.out.println(">>" + type + "<<");
        switch (type.toLowerCase()) {
            case "string":
                jt = new JTextField(((String) txt) + "\f");
                break;
            case "textarea":
                jt = new JTextArea();
                jt.setText(((TextArea) txt).getText());
                break;
            case "textfield":
                jt = new JTextField();
                jt.setText(((TextField) txt).getText());
                break;
            case "tableview":
                // Column headers come from the header text of each TableView column, in column
                // order.
                int tColCnt = ((TableView) txt).getColumns().size();
                String tHeaders[] = new String[tColCnt];
                for (int c = 0; c < tColCnt; c++) {
                    tHeaders[c] = ((TableColumn) ((TableView) txt).getColumns().get(c)).getText();
                }
                
                TableView table = (TableView) txt;
                // The table id becomes the printed page header, or an empty name when the id is
                // unset.
                tableName = table.getId() == null ? "" : table.getId();
                int tRowCnt = table.getItems().size();
                // Local copies, so that the public fields keep the caller's range for the next print.
                int startTabRow = this.startTabRow, endTabRow = this.endTabRow;
                
                // if no value has been given for the end row or the end row is more than the number of items in the table
                //  set it to the end of the table
                if(endTabRow == 0 || endTabRow > tRowCnt){endTabRow = tRowCnt;}
                    
                // if start row is negative or higher than end row then reset it to start 
                if(startTabRow > endTabRow || startTabRow < 0){startTabRow = 0;}
                
                // if start row is greater than zero then subtract one since rows in this code start at zero
                if(startTabRow > 0){startTabRow--;}
                
                System.out.println("Start Row : " + (startTabRow+1) + " End Row :" + endTabRow);
                
                // One array row per printed table row. Example with 10 items, startTabRow 3 and
                // endTabRow 5: the end stays 5 and the start becomes 2 after the decrement, giving
                // 3 rows copied from indices 2, 3 and 4, which are table rows 3 to 5. With both at
                // 0 the end becomes 10 and all rows are copied.
                Object data[][] = new Object[endTabRow-startTabRow][tColCnt];
               
                    for (int rowPtr = startTabRow; rowPtr < endTabRow; rowPtr++) {
                        // Each item must be an Object[] with at least tColCnt non-null cells; cell
                        // i is printed under column i, without going through the columns' cell
                        // value factories.
                        Object[] col = (Object[]) table.getItems().get(rowPtr);
                        for (int colPtr = 0; colPtr < tColCnt; colPtr++) {
                            // Labels become their text, boxed numbers and booleans are kept as
                            // they are, and strings are stored through toString.
                            switch (col[colPtr].getClass().getSimpleName().toLowerCase()) {
                                case "string":
                                    data[rowPtr - startTabRow][colPtr] = col[colPtr].toString();
                                    break;
                                case "label":
                                    data[rowPtr-startTabRow][colPtr] = ((Label) col[colPtr]).getText();
                                    break;
                                case "integer":
                                    data[rowPtr-startTabRow][colPtr] = (Integer) col[colPtr];
                                    break;
                                case "float":
                                    data[rowPtr-startTabRow][colPtr] = (Float) col[colPtr];
                                    break;
                                case "long":
                                    data[rowPtr-startTabRow][colPtr] = (Long) col[colPtr];
                                    break;
                                case "short":
                                    data[rowPtr-startTabRow][colPtr] = (Short) col[colPtr];
                                    break;
                                case "boolean":
                                    data[rowPtr-startTabRow][colPtr] = (Boolean) col[colPtr];
                                    break;
                                case "double":
                                    data[rowPtr-startTabRow][colPtr] = (Double) col[colPtr];
                                    break;
                                    case "imageview":
                                    
                                    BufferedImage myImage = convertToAwtImage(((ImageView) col[colPtr]).getImage()) ;
                                    ImageIcon imageIcon = new ImageIcon(myImage);
                                    JLabel imageLabel= new JLabel();
                                    imageLabel.setIcon(imageIcon);
                                    // images are printed as a placeholder text
                                    data[rowPtr-startTabRow][colPtr] = " --IMAGE--";
                                    break;
                                    
                                // Any other cell type shows a dialog and aborts the whole print
                                // before any frame is created.
                                default:
                                    javax.swing.JOptionPane.showMessageDialog(null, "Unknown datatype in table");
                                   
                                    System.out.println("Unknown data type in table" );
                                    return "Failed";
                                    
                            }
                        }
                    }           
                // The JTable is printed from a visible frame; printTable disposes this frame once
                // its print call returns.
                JFrame frame = new JFrame();
                
                jtab = new JTable(data, tHeaders);
                scrollPane = new JScrollPane(jtab);
                frame.add(scrollPane, BorderLayout.CENTER);
                
                Dimension dim = new Dimension();
                
                // The frame is sized from the TableView's current size plus a 100 pixel margin in
                // each direction.
                dim.width = (int) ((TableView) txt).getWidth() + 100;
                dim.height = (int) ((TableView) txt).getHeight() + 100;
                frame.setSize(dim);
                frame.setTitle("Table to print");
                frame.setVisible(true);
                
                // The status is returned at once, so it does not mean the print has finished or
                // succeeded.
                new Thread(new printTable()).start();
                return "table printed";
            default:
                // Nothing to print, so a component of an earlier call is not printed again.
                jt = null;
                break;
        }
        
        if (jt != null) {
            // printMe prints the component that the jt field holds when the thread is made.
            new Thread(new printMe()).start(); // use a separate thread
            return "Printing a [" + type + "]";
        }
        return "Failed to Print [" + type + "] <don't know how to yet>";
    }
    
    /**
     * Sends the file's bytes as plain text in the host encoding straight to a print service, with
     * no Swing layout. It returns "Nothing to print" when the file cannot be opened and "no
     * printer selected" when no service accepts the flavor or the dialog is cancelled or left
     * empty.
     */
    public String printFile(String filename) {
        
        try {
            textStream = new FileInputStream(filename);
            
        } catch (FileNotFoundException e) {
            textStream = null;
        }
        
        if (textStream == null) {
            return "Nothing to print";
        }
        
        DocFlavor myFormat = DocFlavor.INPUT_STREAM.TEXT_PLAIN_HOST;
        myDoc = new SimpleDoc(textStream, myFormat, null);
        aset = new HashPrintRequestAttributeSet();
        aset.add(new Copies(1));
        aset.add(Sides.ONE_SIDED);
        
        // Only services that accept this flavor are listed, so whichever one is chosen can take
        // myDoc.
        PrintService[] localPrinters = PrintServiceLookup.lookupPrintServices(myFormat, null);
        Object[] printerNames = new Object[localPrinters.length];
        for (int k = 0; k < localPrinters.length; k++) {
            printerNames[k] = localPrinters[k].getName();
        }
        // With no printer for plain text there is nothing to choose.
        if (printerNames.length == 0) {
            return("no printer selected");
        }

            // The dialog offers the printer names with the first as default and returns null on
            // cancel.
            String selectedValue = (String)javax.swing.JOptionPane.showInputDialog(null, "Please choose which printer", "Printer Selection",
                    javax.swing.JOptionPane.PLAIN_MESSAGE, null, printerNames, printerNames[0].toString());
                
                int printAt = 0;
                if ((selectedValue != null) && (selectedValue.length() > 0)) {
                   // If two printers share the selected name, the last match wins; with no match
                   // printAt stays 0.
                   for (int i = 0; i < printerNames.length; i++) {
                       if (selectedValue.equals(printerNames[i])) {
                           printAt = i;
                       }
                   }
            
               } else if( (selectedValue == null) || (selectedValue.length() == 0 )) {
                   return("no printer selected");
               }
        
        if (localPrinters[printAt]!= null) {
            
            System.out.println("Printing to : " + localPrinters[printAt].getName());
            
            // printFileJob takes the job and myDoc fields when it is made, so a second call cannot
            // replace them.
            job = localPrinters[printAt].createPrintJob();
            new Thread(new printFileJob()).start();
            
        } else {
            System.out.println("Oops, can't find default printer");
        }
        // "ok" means the job thread was started, not that the printer accepted the document.
        return "ok";
        
    }
    /**
     * Reads the whole file into a word-wrapping 80-column text area in a visible frame, then
     * printArea prints it with fileHeader as the page header and "- {0} -" as the footer, where
     * {0} is the page number, so page 3 ends with "- 3 -". The frame is disposed on the print
     * thread.
     */
    public String printFile2(String filename, String fileHeader2, String fontName) {
        
        FileInputStream textStream1 = null;
        fileHeader = fileHeader2;
        try {
            textStream1 = new FileInputStream(filename);
        } catch (FileNotFoundException f) {
            System.out.println("File not found");
            return "Nothing to print";
        }

        // The reader uses the platform default charset to decode the file.
        InputStreamReader myinputReader = new InputStreamReader(textStream1);
        BufferedReader linesinFile = new BufferedReader(myinputReader);
        String lineUp;
        String fullFile = "";
        int lineCount = 0;
        try {
            lineUp = linesinFile.readLine();
            if (lineUp == "null") {
                lineUp = linesinFile.readLine();
            }
            while (lineUp != null) {
                // Every line gets a trailing newline even if the file lacks one at the end; a file
                // of three lines gives lineCount 3.
                fullFile = fullFile + lineUp + "\n";
                lineUp = linesinFile.readLine();
                lineCount++;
            }
        } catch (IOException z) {
            System.out.println("error reading file");
        }
        System.out.println("Line count = " + lineCount);
        System.out.println("Char count = " + fullFile.length());
        
        JFrame frame = new JFrame();
        JTextArea textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);
        frame.add(scrollPane, BorderLayout.CENTER);
        textArea.setColumns(80);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        if(fontName != null ){
        // Font.decode takes forms such as "Monospaced-PLAIN-10", name then style then point size;
        // without a name the text area keeps its default font.
        textArea.setFont(Font.decode(fontName));
        }
        textArea.setText(fullFile);
        
        // jt must be set before printArea is constructed, since printArea copies jt and fileHeader
        // then.
        jt = textArea;
        frame.setVisible(true);
        new Thread(new printArea()).start(); // use a separate thread
        // Closing the reader right after starting the thread is possible because the text already
        // sits in the text area.
        try {
            linesinFile.close();
        } catch (IOException x) {
            System.out.println("Error closing file");
        }
        return ("ok");
            }


    /**
     * Loads the file exactly as printFile2 does but prints on the calling thread, so it blocks
     * until the print call returns. It disposes the frame itself and returns "Error printing file"
     * when printing throws a PrinterException.
     */
    public String printFileNoThreads(String filename, String fileHeader2, String fontName) {
        
        FileInputStream textStream1 = null;
        fileHeader = fileHeader2;
        try {
            textStream1 = new FileInputStream(filename);
        } catch (FileNotFoundException f) {
            System.out.println("File not found");
            return "Nothing to print";
        }

        InputStreamReader myinputReader = new InputStreamReader(textStream1);
        BufferedReader linesinFile = new BufferedReader(myinputReader);
        String lineUp;
        String fullFile = "";
        int lineCount = 0;
        try {
            lineUp = linesinFile.readLine();
            if (lineUp == "null") {
                lineUp = linesinFile.readLine();
            }
            while (lineUp != null) {
                fullFile = fullFile + lineUp + "\n";
                lineUp = linesinFile.readLine();
                lineCount++;
            }
        } catch (IOException z) {
            System.out.println("error reading file");
        }
        System.out.println("Line count = " + lineCount);
        System.out.println("Char count = " + fullFile.length());
        
        JFrame frame = new JFrame();
        JTextArea textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);
        frame.add(scrollPane, BorderLayout.CENTER);
        textArea.setColumns(80);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        if(fontName != null ){
        textArea.setFont(Font.decode(fontName));
        }
        textArea.setText(fullFile);
        
        jt = textArea;
        frame.setVisible(true);
        String result = "ok";
        try {
            if (fileHeader != "") {
                jt.print(new MessageFormat(fileHeader), new MessageFormat("- {0} -"));
                
            } else {
                
                jt.print();
                
            }
        } catch (PrinterException e2) {
            System.out.println("Error printing file");
            result = "Error printing file";
        }
        // The frame is disposed whether printing succeeded or failed.
        frame.dispose();
        try {
            linesinFile.close();
        } catch (IOException x) {
            System.out.println("Error closing file");
        }
        return (result);
            }
    /**
     * Errors are only logged; the caller has already received its status string.
     */
    private class printMe implements Runnable {
        private final JTextComponent jt = jPrint_2.this.jt;
        
        public void run() {
            try {
                jt.print();
            } catch (PrinterException ex) {
                System.out.println("Sorry, had an error in print job");
            }
        }
    }
    
    /**
     * Prints with FIT_WIDTH, which scales the table down so all columns fit the page width,
     * showing the print dialog and running interactively. The frame holding the table is disposed
     * after the call returns, also on failure or cancel.
     */
    private class printTable implements Runnable {
        private final JTable jtab = jPrint_2.this.jtab;
        private final String tableName = jPrint_2.this.tableName;
        
        public void run() {
            try {
                jtab.print(JTable.PrintMode.FIT_WIDTH, new MessageFormat("Table : " + tableName), new MessageFormat("- {0} -"), true, new HashPrintRequestAttributeSet(), true);
            } catch (PrinterException ex) {
                System.out.println("Sorry, had an error in print job");
            }
            SwingUtilities.getWindowAncestor(jtab).dispose();
        }
    }
    
    /**
     * Runs the javax.print job on its own thread; a PrintException is only logged.
     */
    private class printFileJob implements Runnable {
        private final DocPrintJob job = jPrint_2.this.job;
        private final Doc myDoc = jPrint_2.this.myDoc;
        
        public void run() {
            try {
                job.print(myDoc, null);
            } catch (PrintException ex) {
                System.out.println("Sorry, had an error in print job");
            }
        }
    }
    
    /**
     * Prints the text area with the header captured at construction and the page-number footer,
     * then disposes the frame that holds it.
     */
    private class printArea implements Runnable {
        private final JTextComponent jt = jPrint_2.this.jt;
        private final String fileHeader = jPrint_2.this.fileHeader;
        
        public void run() {
            try {
                jt.print(new MessageFormat(fileHeader), new MessageFormat("- {0} -"));
            } catch (PrinterException ex) {
                System.out.println("Sorry, had an error in print job");
            }
            SwingUtilities.getWindowAncestor(jt).dispose();
        }
    }
    
    /**
     * Creates an ARGB image with the JavaFX image's width and height, each truncated to an int.
     */
    public static BufferedImage convertToAwtImage(Image fxImage) {
        BufferedImage image = new BufferedImage(
        (int) fxImage.getWidth(),
        (int) fxImage.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
        
        return image;
    }
}
