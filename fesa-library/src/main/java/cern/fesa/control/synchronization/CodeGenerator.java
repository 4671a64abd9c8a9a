/*
 * Generates, for a class design or a deploy unit document, C++ code and a Makefile in the
 * document's project folder from fixed text templates. generate reads the document and chooses by
 * entity kind. A class gets a header and a source per action, plus a Makefile whose include path
 * adds its composed classes. A deploy unit gets one main source, plus a Makefile that links the
 * libraries of its classes. Sources users edit go through writeOnce, which keeps existing files,
 * while Makefiles go through write, which always writes; both record in written only what was
 * actually written.
 */
package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the C++ code of a class (action skeletons) or deploy unit (its main), which users edit and
 * which is therefore never overwritten, and the project's Makefile, which is rewritten each time.
 */
class CodeGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(CodeGenerator.class);

  private static final String HEADER = "// @KIND@ @ACTION@ of the FESA class @CLASS@ (FESA @VERSION@).\n"
      + "// Written once by the code synchronization: edit it freely, it is not overwritten.\n"
      + "#ifndef @CLASS@_@ACTION@_H_\n"
      + "#define @CLASS@_@ACTION@_H_\n\n"
      + "#include <string>\n\n"
      + "namespace @CLASS@ {\n\n"
      + "class @ACTION@ {\n"
      + "public:\n"
      + "  /** Runs the action for the device of that name */\n"
      + "  void execute(const std::string& device);\n"
      + "};\n\n"
      + "}  // namespace @CLASS@\n\n"
      + "#endif\n";

  private static final String SOURCE = "// @KIND@ @ACTION@ of the FESA class @CLASS@ (FESA @VERSION@).\n"
      + "#include \"@ACTION@.h\"\n\n"
      + "namespace @CLASS@ {\n\n"
      + "void @ACTION@::execute(const std::string& device) {\n"
      + "  // the action's code\n"
      + "}\n\n"
      + "}  // namespace @CLASS@\n";

  /**
   * The generated main only checks that the file named by -instance can be read, defaulting to
   * <DU>.instance. The loop stops before the last argument, so argv[i + 1] always exists.
   */
  private static final String MAIN = "// Main of the FESA deploy unit @DU@ (FESA @VERSION@), classes @CLASSES@.\n"
      + "// Written once by the code synchronization: edit it freely, it is not overwritten.\n"
      + "// Usage: <program> -instance <instance file>\n"
      + "#include <cstdio>\n"
      + "#include <cstring>\n"
      + "#include <fstream>\n\n"
      + "int main(int argc, char* argv[]) {\n"
      + "  const char* instance = \"@DU@.instance\";\n"
      + "  for (int i = 1; i + 1 < argc; i++) {\n"
      + "    if (std::strcmp(argv[i], \"-instance\") == 0) {\n"
      + "      instance = argv[i + 1];\n"
      + "    }\n"
      + "  }\n"
      + "  std::ifstream in(instance);\n"
      + "  if (!in) {\n"
      + "    std::fprintf(stderr, \"%s: cannot read the instance %s\\n\", argv[0], instance);\n"
      + "    return 1;\n"
      + "  }\n"
      + "  std::printf(\"%s: deploy unit @DU@ (@CLASSES@) with the instance %s\\n\", argv[0], instance);\n"
      + "  return 0;\n"
      + "}\n";

  private static final String CLASS_MAKEFILE = "# Makefile of the FESA class @CLASS@ (FESA @VERSION@), "
      + "rewritten by each code synchronization.\n"
      + "# make all CPU=<cpu> builds build/<cpu>/lib@CLASS@.a from src/@CLASS@; make clean removes build.\n"
      + "CPU ?= x86_64\n"
      + "BUILD := build/$(CPU)\n"
      + "CXX := g++\n"
      + "CXXFLAGS := -O2 -Wall\n"
      + "INCLUDES := -I$(CURDIR)/src@COMPOSITIONS@\n"
      + "SOURCES := $(wildcard src/@CLASS@/Server/*.cpp src/@CLASS@/RealTime/*.cpp)\n"
      + "OBJECTS := $(SOURCES:src/%.cpp=$(BUILD)/%.o)\n\n"
      + "all: $(BUILD)/lib@CLASS@.a\n\n"
      + "$(BUILD)/lib@CLASS@.a: $(OBJECTS)\n"
      + "\t@mkdir -p $(@D)\n"
      + "\trm -f $@\n"
      + "\tar rcs $@ $(OBJECTS)\n\n"
      + "$(BUILD)/%.o: src/%.cpp\n"
      + "\t@mkdir -p $(@D)\n"
      + "\t$(CXX) $(CXXFLAGS) $(INCLUDES) -c $< -o $@\n\n"
      + "clean:\n"
      + "\trm -rf build\n\n"
      + ".PHONY: all clean\n";

  private static final String DEPLOY_UNIT_MAKEFILE = "# Makefile of the FESA deploy unit @DU@ (FESA @VERSION@), "
      + "rewritten by each code synchronization.\n"
      + "# make all CPU=<cpu> builds build/<cpu>/@PROGRAMS@ from src/@DU@.cpp, linked with the libraries\n"
      + "# ../<Class>/build/<cpu>/lib<Class>.a of its classes (built first); make clean removes build.\n"
      + "CPU ?= x86_64\n"
      + "BUILD := build/$(CPU)\n"
      + "CXX := g++\n"
      + "CXXFLAGS := -O2 -Wall\n"
      + "CLASSES := @CLASSES@\n"
      + "INCLUDES := $(CLASSES:%=-I../%/src)\n"
      + "LIBRARIES := $(foreach c,$(CLASSES),../$(c)/build/$(CPU)/lib$(c).a)\n"
      + "PROGRAMS := $(addprefix $(BUILD)/,@PROGRAMS@)\n\n"
      + "all: $(PROGRAMS)\n\n"
      + "$(PROGRAMS): src/@DU@.cpp $(wildcard $(LIBRARIES))\n"
      + "\t@mkdir -p $(@D)\n"
      + "\t$(CXX) $(CXXFLAGS) $(INCLUDES) $< -o $@ $(foreach c,$(CLASSES),-L../$(c)/build/$(CPU) -l$(c))\n\n"
      + "clean:\n"
      + "\trm -rf build\n\n"
      + ".PHONY: all clean\n";

  private final FesaDocument doc;
  private final Version fesaVersion;
  private final File project;
  /**
   * Files written by this generator, in writing order, and returned by generate; files kept by
   * writeOnce are not in it.
   */
  private final List<File> written = new ArrayList<File>();

  CodeGenerator(FesaDocument doc, Version fesaVersion) {
    this.doc = doc;
    this.fesaVersion = fesaVersion;
    // Every generated path is resolved against this project folder.
    this.project = new File(doc.getProjectPath());
  }

  /**
   * @return the files written
   */
  List<File> generate() throws FesaException {
    FesaEntity entity = doc.read();
    if (entity instanceof DesignClass) {
      generateClass((DesignClass) entity);
    } else if (entity instanceof DeployUnit) {
      generateDeployUnit((DeployUnit) entity);
    } else {
      // Any other kind of document is refused before anything is written.
      throw new FesaException("Code is generated for class designs and deploy units, not for " + doc.getName());
    }
    return written;
  }

  private void generateClass(DesignClass design) throws FesaException {
    String className = design.getName();
    for (Node node : design.getNodes("/equipment-model/actions/*")) {
      Element action = (Element) node;
      // The tag is made readable here: a tag rt-action would become rt action, then real-time
      // action, and server-action becomes server action.
      String kind = action.getTagName().replace('-', ' ').replace("rt ", "real-time ");
      // Only tags ending in server-action go to Server; every other action tag goes to RealTime,
      // the two folders that the class Makefile compiles.
      String folder = action.getTagName().endsWith("server-action") ? "Server" : "RealTime";
      File code = new File(project, "src" + File.separator + className + File.separator + folder);
      String name = action.getAttribute("name");
      writeOnce(new File(code, name + ".h"), fill(HEADER, className, name, kind));
      writeOnce(new File(code, name + ".cpp"), fill(SOURCE, className, name, kind));
    }
    StringBuilder compositions = new StringBuilder();
    // Each composed class is expected in a sibling project folder, whose src is added to the
    // include path.
    for (DesignClassHeader composed : design.getCompositions()) {
      compositions.append(" -I../").append(composed.getName()).append("/src");
    }
    // The Makefile is rewritten on every run, so that a change in compositions reaches the include
    // path.
    write(new File(project, "Makefile"), fill(CLASS_MAKEFILE, className, "", "")
        .replace("@COMPOSITIONS@", compositions));
  }

  private void generateDeployUnit(DeployUnit deployUnit) throws FesaException {
    String name = deployUnit.getName();
    List<String> classes = new ArrayList<String>();
    for (DesignClassHeader header : deployUnit.getClasses()) {
      classes.add(header.getName());
    }
    List<String> programs = new ArrayList<String>();
    for (String executable : deployUnit.getExecutables()) {
      // These names become @PROGRAMS@, the targets the Makefile builds under build/<cpu>.
      programs.add(Synchronizer.executableName(name, executable));
    }
    // fill is called with empty names only to set @VERSION@; @DU@ and @CLASSES@ are replaced
    // afterwards. @CLASS@ is not a substring of @CLASSES@, so the first pass leaves it intact.
    writeOnce(new File(project, "src" + File.separator + name + ".cpp"), fill(MAIN, "", "", "")
        .replace("@DU@", name).replace("@CLASSES@", String.join(" ", classes)));
    write(new File(project, "Makefile"), fill(DEPLOY_UNIT_MAKEFILE, "", "", "").replace("@DU@", name)
        .replace("@CLASSES@", String.join(" ", classes)).replace("@PROGRAMS@", String.join(" ", programs)));
  }

  private String fill(String template, String className, String action, String kind) {
    // An empty kind stays empty, because charAt(0) on an empty string would throw.
    return template.replace("@CLASS@", className).replace("@ACTION@", action)
        .replace("@KIND@", kind.isEmpty() ? "" : Character.toUpperCase(kind.charAt(0)) + kind.substring(1))
        .replace("@VERSION@", fesaVersion.toString());
  }

  private void writeOnce(File file, String content) throws FesaException {
    // A file that already exists keeps the user's edits and is not reported as written.
    if (file.exists()) {
      LOGGER.debug("{} exists and is kept", file);
    } else {
      write(file, content);
    }
  }

  private void write(File file, String content) throws FesaException {
    // The file is recorded only after Synchronizer.write returns, so a failed write leaves it out
    // of the list.
    Synchronizer.write(file, content);
    written.add(file);
  }
}
