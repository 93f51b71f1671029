/*
 * Loads input forms by service id through a FormCache built once in the static initializer, from a
 * given file, or by name from the utility resources folder with a language fallback. File reads
 * use service id 0 and the autocomplete directory.
 */
package ru.torteza.module.input.form;

import java.io.File;
import java.util.Locale;

import ru.torteza.input.model.form.Form;
import ru.torteza.module.ResourcePaths;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.FormCache;
import ru.torteza.parser.uni.FormNotFoundException;
import ru.torteza.parser.uni.FormReader;
import ru.torteza.system.util.PathUtils;

public final class FormLoader
{
    private static final FormCache parser;
    
    static
    {
        parser = new FormCache(ResourcePaths.getFormsDir(), ResourcePaths.getAutocompleteDir());
    }
    
    /**
     * Calling this empty method still triggers class initialization, so the cache is built here
     * rather than on the first load.
     */
    public static void initialize()
    {
        // do nothing
    }
    
    public static Form loadById(
            int idService,
            Locale locale) throws FormNotFoundException
    {
        // Narrowing to short wraps ids that are out of range: 70000 becomes 4464.
        return parser.getForm((short) idService, locale);
    }
    
    public static Form loadFile(
            File file) throws ParseException
    {
        return FormReader.read(file, (short) 0, ResourcePaths.getAutocompleteDir());
    }
    
    public static Form loadByName(
            String formName, 
            Locale locale) throws ParseException
    {
        Form result = null;
        
        File f = new File(PathUtils.getAppHome() + "/resources/utility/" + formName + "_" + locale.getLanguage() + ".xml");

        try
        {
            result = FormReader.read(f, (short) 0, ResourcePaths.getAutocompleteDir());            
        }
        catch(Exception ex)
        {
            //NOP
        }
        
        // A failure on the language file is swallowed. Form x with locale ru tries x_ru.xml, then
        // x.xml, and the ParseException from that second read does propagate.
        if(result == null)
        {
            f = new File(PathUtils.getAppHome() + "/resources/utility/" + formName + ".xml");
            result = FormReader.read(f, (short) 0, ResourcePaths.getAutocompleteDir());
        }  
        
        return result;
    }
}
