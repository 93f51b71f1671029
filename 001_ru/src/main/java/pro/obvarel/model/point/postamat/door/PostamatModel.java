/*
 * Holds a postamat's layout as Gson reads it: a list of modules, each holding its cells.
 */
package pro.obvarel.model.point.postamat.door;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

import pro.obvarel.model.point.postamat.layout.PostamatModuleDto;

@Schema(description = "Модель постамата: его модули с ячейками")
@Keep
public class PostamatModel {
    /**
     * Null when the JSON has no modules key, so callers must check before iterating.
     */
    @SerializedName("modules")
    private List<PostamatModuleDto> modules;

    public List<PostamatModuleDto> getModules() {
        return modules;
    }

    @Override
    public String toString() {
        return "PostamatModel(modules=" + modules + ")";
    }
}
