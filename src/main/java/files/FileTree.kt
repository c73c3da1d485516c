/*
 * A depth-first walk: each directory is announced before and after its contents, and each file is
 * visited once.
 */
package files

import java.io.File

interface FileTreeVisitor {
    fun preVisitDirectory(directory: File?)
    fun visitFile(file: File?)
    fun postVisitDirectory(directory: File?)
}

object FileTree {
    /** Visits the tree under [directory] depth first. */
    @JvmStatic
    fun walkFileTree(directory: File, visitor: FileTreeVisitor) {
        visitor.preVisitDirectory(directory)
        // listFiles returns null on an I/O error or for a non-directory, and that case counts as
        // empty.
        for (file in directory.listFiles() ?: emptyArray()) {
            if (file.isDirectory) {
                walkFileTree(file, visitor)
            } else {
                visitor.visitFile(file)
            }
        }
        visitor.postVisitDirectory(directory)
    }
}
