package ru.torteza.module.ending;

import ru.torteza.module.Module;
import ru.torteza.input.model.advanced.Environment;

public interface EndingModule extends Module {

    void end(Environment env);
}
